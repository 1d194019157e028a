package com.fenvetro.dxsp.type

/**
 * A Java enum known to scripts under [fullName].
 */
interface EnumType : ValueType {
    val fullName: String
    val enumClass: Class<out Enum<*>>

    /**
     * Null when the enum has no constant with exactly this name.
     */
    fun getEnumValueOrNull(name: String): Enum<*>?
}
