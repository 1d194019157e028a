/*
 * Wraps a value type so the type itself serves as a ValueType; toString reuses its bracketed name.
 */
package com.fenvetro.dxsp.dxscript.verify

import com.fenvetro.dxsp.type.ValueType

public data class TypeType(
    val valueType: ValueType,
) : ValueType {
    override val typeName: String
        get() = "<type: ${valueType.typeName}>"

    override fun toString(): String {
        return typeName
    }
}
