/*
 * Binds a Java class to the script name it is registered under. The type name is that full name,
 * and equality compares both name and class.
 */
package com.fenvetro.dxsp.type

@ConsistentCopyVisibility
data class ClassTypeImpl private constructor(
    override val fullName: String,
    override val backingClass: Class<*>
) : ClassType {
    override val typeName: String get() = fullName

    override fun toString(): String = typeName

    companion object {
        @JvmStatic
        fun of(fullName: String, aClass: Class<*>): ClassTypeImpl = ClassTypeImpl(fullName, aClass)
    }
}
