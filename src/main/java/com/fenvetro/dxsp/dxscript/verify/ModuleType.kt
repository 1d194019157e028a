/*
 * Gives a module a value type whose name and string form read "<module: name>".
 */
package com.fenvetro.dxsp.dxscript.verify

import com.fenvetro.dxsp.type.ValueType

/**
 * Represents a module's type.
 */
data class ModuleType(
    val moduleName: String
) : ValueType {
    override val typeName
        get() = "<module: $moduleName>"

    override fun toString(): String = typeName
}
