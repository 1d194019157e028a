/*
 * Binds a Java enum class to a script name and resolves its constants by name from a map built
 * once at construction.
 */
package com.fenvetro.dxsp.type

@ConsistentCopyVisibility
data class EnumTypeImpl private constructor(
    override val fullName: String,
    override val enumClass: Class<out Enum<*>>
) : EnumType {
    private val valuesByName: Map<String, Enum<*>> = enumClass.enumConstants.associateBy { it.name }

    override val typeName: String get() = fullName

    /**
     * Names must match exactly, including case; unknown names give null.
     */
    override fun getEnumValueOrNull(name: String): Enum<*>? = valuesByName[name]

    override fun toString(): String = typeName

    companion object {
        @JvmStatic
        fun of(fullName: String, enumClass: Class<out Enum<*>>): EnumTypeImpl = EnumTypeImpl(fullName, enumClass)
    }
}
