package com.fenvetro.dxsp

import com.fenvetro.dxsp.type.ValueType

/**
 * A value for a script parameter: a constant, a domain series template (data) or a reference to
 * a script. The `valueAs` accessors are valid only for the matching [kind].
 */
interface ScriptParamValue {
    val kind: Kind
    val type: ValueType

    /**
     * Each accessor holds only for the matching kind and type.
     */
    val valueAsBoolean: Boolean
    val valueAsDouble: Double
    val valueAsString: String
    val valueAsEnum: Enum<*>

    val valueAsConst: ScriptConst
    fun getValueAsDomainSeriesTemplate(): DomainSeriesTemplate
    fun getValueAsRef(): ScriptClass

    /**
     * CONST goes with the valueAs accessors, DATA with the domain series template, REF with the
     * script class.
     */
    enum class Kind { CONST, DATA, REF }

    interface Factory {
        fun createBool(value: Boolean): ScriptParamValue
        fun createNum(value: Double): ScriptParamValue
        fun createStr(value: String): ScriptParamValue
        fun createEnum(value: Enum<*>): ScriptParamValue
    }
}
