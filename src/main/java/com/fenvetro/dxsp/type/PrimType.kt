/*
 * The three primitive value types, each named the way scripts write it.
 */
package com.fenvetro.dxsp.type

enum class PrimType(override val typeName: String) : ValueType {
    BOOL("boolean"),
    NUM("number"),
    STR("string");

    override fun toString(): String = typeName
}
