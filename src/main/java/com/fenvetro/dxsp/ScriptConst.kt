package com.fenvetro.dxsp

import com.fenvetro.dxsp.type.ValueType

/**
 * A constant value; only the `valueAs` accessor that matches [type] may be read.
 */
interface ScriptConst {
    /**
     * Reading an accessor that does not match the type fails; in ScriptConstImpl it throws
     * ClassCastException.
     */
    val type: ValueType
    val valueAsBoolean: Boolean
    val valueAsDouble: Double
    val valueAsString: String
    val valueAsEnum: Enum<*>
}
