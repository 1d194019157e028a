package com.fenvetro.dxsp.type

/**
 * The type of a script value. [typeName] is also the name scripts write for the type.
 */
interface ValueType {
    val typeName: String

    /**
     * These compare against the PrimType constants themselves, so another type with the same
     * typeName does not match.
     */
    val isNum: Boolean get() = this == PrimType.NUM
    val isBool: Boolean get() = this == PrimType.BOOL
    val isStr: Boolean get() = this == PrimType.STR
    val isPrim: Boolean get() = this is PrimType
    val isEnum: Boolean get() = this is EnumType
    val isClass: Boolean get() = this is ClassType
    val isRec: Boolean get() = this is RecType
    val isFun: Boolean get() = this is FunType
    val isArr: Boolean get() = this is ArrType
    val isAny: Boolean get() = this is AnyType

    /**
     * Looks up the types registered for Java enums and classes, and makes array types.
     */
    interface Factory {
        /**
         * The OrNull variants return null for an enum or class with no registered type; the others
         * always return a type.
         */
        fun getEnumType(enumClass: Class<out Enum<*>>): EnumType
        fun getEnumTypeOrNull(enumClass: Class<out Enum<*>>): EnumType?
        fun getClassType(aClass: Class<*>): ClassType
        fun getClassTypeOrNull(aClass: Class<*>): ClassType?
        fun createArrType(itemType: ValueType): ArrType
    }
}
