/*
 * Helpers for checking and joining dotted module names, building ordinal words, comparing maps,
 * and wrapping messages into script errors and exceptions tied to a source region. Full names are
 * simple names joined by the module separator, and the empty module name stands for the root, so
 * merging with it gives the bare simple name.
 */
package com.fenvetro.dxsp

import com.fenvetro.dxsp.source.SourceCodeRegion
import kotlin.math.abs

const val ROOT_MODULE_NAME: String = ""
const val MODULE_NAME_SEP: Char = '.'
const val DEFAULT_OUT_NAME: String = "out"
const val ATTRIBUTES_FIELD: String = "attributes"
/**
 * Accepts a letter or underscore followed by letters, digits or underscores; (?U) makes the
 * character classes Unicode-aware.
 */
private val PLATFORM_NAME_RE: Regex = """(?U)[_\p{L}][_0-9\p{L}]*""".toRegex()

/**
 * The checks run in order (empty, then the reserved name, then the pattern), and the first failure
 * throws; the name is returned unchanged so calls can be chained.
 */
fun validateSimpleName(name: String, r: SourceCodeRegion? = null, errPrefix: String = ""): String {
    if (name.isEmpty()) throw scriptException(errPrefix + "name is empty", r)
    if (name == DEFAULT_OUT_NAME) throw scriptException(errPrefix + "name matches reserved keyword: " + DEFAULT_OUT_NAME, r)
    if (!PLATFORM_NAME_RE.matches(name)) throw scriptException(errPrefix + "name is not valid: " + name, r)
    return name
}

/**
 * An empty name is the root and passes; otherwise each dotted part must be a valid simple name, so
 * "a..b" fails on its empty middle part.
 */
fun validateModuleName(moduleName: String, r: SourceCodeRegion? = null) {
    if (moduleName.isEmpty()) return
    moduleName.split(MODULE_NAME_SEP).forEach {
        validateSimpleName(it, r, errPrefix = "module name `$moduleName` is not valid, because sub-")
    }
}

private fun englishOrdPostfix(n: Int): String {
    // 11, 12 and 13 take "th" despite their last digit
    if (abs(n) % 100 in 11..13) return "th"
    // Taking abs keeps negatives working: -22 gives 22 % 10 = 2, so "nd".
    return when (abs(n) % 10) {
        1 -> "st"
        2 -> "nd"
        3 -> "rd"
        else -> "th"
    }
}

fun englishOrd(n: Int): String {
    return "$n${englishOrdPostfix(n)}"
}

/**
 * Splits "a.b.c" into ("a.b", "c"); a name without a separator gives the empty root module, and
 * any empty part, as in "a..b", throws.
 */
fun splitFullName(fullName: String): Pair<String, String> {
    val parts = fullName.split(MODULE_NAME_SEP)
    if (parts.isEmpty() || !parts.all(String::isNotEmpty)) throw IllegalArgumentException("invalid full name: `$fullName`")
    return joinToFullName(parts.dropLast(1)) to parts.last()
}

fun isSimpleName(name: String): Boolean {
    return MODULE_NAME_SEP !in name
}

fun mergeFullName(moduleName: String, simpleName: String): String {
    if (MODULE_NAME_SEP in simpleName) throw IllegalArgumentException("simpleName contains module-name separator: $simpleName")
    return if (moduleName.isEmpty()) simpleName else "$moduleName$MODULE_NAME_SEP$simpleName"
}

fun String.validateSimpleName(r: SourceCodeRegion? = null): String = validateSimpleName(this, r)

fun joinToFullName(parts: Iterable<String>): String {
    return parts.joinToString(separator = MODULE_NAME_SEP.toString())
}

// compares values key by key, checking the keys of both maps
fun <K, V> Map<K, V>.deeplyEqualsTo(other: Map<K, V>): Boolean {
    val sz1 = size
    val sz2 = other.size
    if (sz1 != sz2) return false
    if (sz1 == 0 && sz2 == 0) return true
    // Sizes already match, and a key present in only one map reads as null in the other, so
    // differing key sets fail here when the present value is non-null.
    return !any { this[it.key] != other[it.key] } && !other.any { this[it.key] != other[it.key] }
}

fun scriptError(region: SourceCodeRegion? = null, msg: String): ScriptError = if (region == null) ScriptError.of(msg) else ScriptError.of(region, msg)
inline fun scriptError(region: SourceCodeRegion, msg: () -> String): ScriptError = scriptError(region, msg.invoke())
inline fun buildScriptError(region: SourceCodeRegion, builder: StringBuilder.() -> Unit): ScriptError =
    scriptError(region, buildString(builder))

fun scriptError(symbol: Symbol, msg: String): ScriptError = scriptError(symbol.region, msg)
inline fun scriptError(symbol: Symbol, msg: () -> String): ScriptError = scriptError(symbol.region, msg.invoke())
inline fun buildScriptError(symbol: Symbol, builder: StringBuilder.() -> Unit): ScriptError =
    scriptError(symbol.region, buildString(builder))

fun scriptException(msg: String, region: SourceCodeRegion? = SourceCodeRegion.ofUnknown()): ScriptException = if (region == null) ScriptException.of(msg) else ScriptException.of(region, msg)

inline fun scriptException(region: SourceCodeRegion? = SourceCodeRegion.ofUnknown(), msg: () -> String): ScriptException =
    scriptException(msg.invoke(), region)

/**
 * Includes a string only when the condition holds: "s" * (n != 1) gives "s" or the empty string.
 */
inline operator fun String.times(condition: Boolean): String = if (condition) this else ""

inline fun String.takeIfNotEmpty() = takeIf(String::isNotEmpty)

// value of the getter for the element with the largest one, or i if there are no elements
inline fun <T> Iterable<T>.maxInt(i: Int, getter: (T) -> Int): Int {
    return maxByOrNull(getter)?.let(getter) ?: i
}
