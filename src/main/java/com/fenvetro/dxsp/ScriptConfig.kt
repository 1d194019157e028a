/*
 * Keeps one script's explicitly set parameter values in an insertion-ordered map from parameter
 * index to value. Names are turned into indices through the script class's function type: reading
 * an unknown name returns null, while writing one throws a script exception. The copy constructor
 * gives each config its own map, and toString lists `index=value` pairs in insertion order.
 */
package com.fenvetro.dxsp

/**
 * The mutable parameter values of one script, keyed by parameter index.
 */
internal class ScriptConfig private constructor(
    val shell: ShellImpl,
    val scriptClass: ScriptClassImpl,
    paramValues: Map<Int, ScriptParamValueImpl>
) {
    constructor(shell: ShellImpl, scriptClass: ScriptClassImpl) : this(shell, scriptClass, emptyMap())

    /**
     * Copies the other config's values, so the two can be changed independently.
     */
    constructor(other: ScriptConfig) : this(other.shell, other.scriptClass, other.paramValues)

    private val values = LinkedHashMap(paramValues)
    val paramValues: Map<Int, ScriptParamValueImpl> get() = values

    operator fun get(paramName: String): ScriptParamValueImpl? =
        scriptClass.type.getParam(paramName)?.let { values[it.index] }

    /**
     * Unlike the by-name setter, this stores any index as given.
     */
    operator fun set(paramIndex: Int, value: ScriptParamValueImpl) {
        values[paramIndex] = value
    }

    operator fun set(paramName: String, value: ScriptParamValueImpl) {
        val param = scriptClass.type.getParam(paramName)
            ?: throw scriptException("script `${scriptClass.fullName}` has no param `$paramName`")
        values[param.index] = value
    }

    override fun toString(): String =
        "${scriptClass.fullName}(${values.entries.joinToString { (k, v) -> "$k=$v" }})"
}
