/*
 * The single catch-all value type, written "any" in scripts.
 */
package com.fenvetro.dxsp.type

enum class AnyType(override val typeName: String) : ValueType {
    ANY("any");

    override fun toString(): String = typeName
}
