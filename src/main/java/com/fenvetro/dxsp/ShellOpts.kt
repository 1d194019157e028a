/*
 * Parses a string map of options into typed settings once, at construction, and keeps a copy of
 * the raw map for the get and contains lookups. Builder copies an existing instance's raw map,
 * lets keys be overwritten, and builds a new instance, which runs all parsing and checks again.
 * Flags count as on only when their value is exactly "true", and absent numeric or text options
 * fall back to defaults.
 */
package com.fenvetro.dxsp

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths

@Suppress("MemberVisibilityCanBePrivate")
class ShellOpts(options: Map<String, String> = emptyMap()) {
    val debug: Boolean
    val enableNegativeOffset: Boolean
    val enablePrefetchAlign: Boolean
    val enableProcessForking: Boolean
    val compileOutDir: Path?
    val maxArrayLength: Int
    val maxStringLength: Int
    val truncatedStringPostfix: String
    /**
     * toMap copies the input, so later changes to the caller's map, such as the Builder's, do not
     * reach this instance.
     */
    private val options: Map<String, String> = options.toMap()

    operator fun get(opt: String): String? = options[opt]
    operator fun contains(opt: String): Boolean = opt in options

    /**
     * The Builder starts from the raw strings, not the parsed fields, so unknown keys carry over
     * too.
     */
    class Builder(other: ShellOpts) {
        private val options: MutableMap<String, String> = other.options.toMutableMap()

        operator fun set(opt: String, value: String) {
            options[opt] = value
        }

        fun build() = ShellOpts(options)
    }

    companion object {
        const val ENABLED = "true"

        const val OPT_ENABLE_NEGATIVE_OFFSET = "enableNegativeOffset"

        const val OPT_MAX_ARRAY_LENGTH= "maxArrayLength"

        internal const val OPT_DEFAULT_MAX_ARRAY_LENGTH = 100

        const val OPT_MAX_STRING_LENGTH = "maxStringLength"

        internal const val OPT_DEFAULT_MAX_STRING_LENGTH = 100

        const val OPT_TRUNCATED_STRING_POSTFIX = "truncatedStringPostfix"

        internal const val OPT_DEFAULT_TRUNCATED_STRING_POSTFIX = "..."

        const val OPT_ENABLE_PREFETCH_ALIGN = "enablePrefetchAlign"

        const val OPT_ENABLE_PROCESS_FORKING = "enableProcessForking"

        const val OPT_DEBUG = "DEBUG"

        const val OPT_COMPILE_OUT_DIR = "compileOutDir"

        /**
         * The match is exact and case-sensitive, so "TRUE" or "1" leaves a flag off.
         */
        private fun isFlagOptionEnabled(options: Map<String, String>, opt: String) = options[opt] == ENABLED

        private fun makePathToDir(opt: String, path: String): Path {
            // A relative path resolves against the working directory, and ".." segments are
            // removed.
            val d = Paths.get(path).toAbsolutePath().normalize()
            // isDirectory is false for a missing path as well, so a nonexistent directory fails at
            // construction.
            if (!Files.isDirectory(d))
                throw IllegalArgumentException("Option $opt must be a directory")
            return d
        }
    }

    init {
        debug = isFlagOptionEnabled(options, OPT_DEBUG)
        enableNegativeOffset = isFlagOptionEnabled(options, OPT_ENABLE_NEGATIVE_OFFSET)
        enablePrefetchAlign = isFlagOptionEnabled(options, OPT_ENABLE_PREFETCH_ALIGN)
        enableProcessForking = isFlagOptionEnabled(options, OPT_ENABLE_PROCESS_FORKING)

        // Setting either flag to "true" makes construction throw IllegalStateException.
        if (enableNegativeOffset)
            error("Negative offsets are not fully supported yet")

        if (enablePrefetchAlign)
            error("Prefetch-aligning is not fully supported yet")

        require(!(enablePrefetchAlign && enableNegativeOffset)) {
            "Prefetch-alignment is not compatible with negative offsets"
        }

        // A non-integer value such as "10a" throws NumberFormatException. Any Int, including zero
        // or a negative number, is accepted as it is.
        maxArrayLength = options[OPT_MAX_ARRAY_LENGTH]?.toInt() ?: OPT_DEFAULT_MAX_ARRAY_LENGTH
        maxStringLength = options[OPT_MAX_STRING_LENGTH]?.toInt() ?: OPT_DEFAULT_MAX_STRING_LENGTH
        // An empty string is kept as the postfix and does not fall back to "...".
        truncatedStringPostfix = options[OPT_TRUNCATED_STRING_POSTFIX] ?: OPT_DEFAULT_TRUNCATED_STRING_POSTFIX

        compileOutDir = options[OPT_COMPILE_OUT_DIR]?.let {
            makePathToDir(OPT_COMPILE_OUT_DIR, it) }
    }
}
