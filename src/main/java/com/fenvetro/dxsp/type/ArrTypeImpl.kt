/*
 * Implements array types as a data class, so two array types are equal when their item type and
 * size match. Ready-made unsized types cover number, boolean, string and any items.
 */
package com.fenvetro.dxsp.type

/**
 * Named `array(T)` when unsized and `array(T, n)` with size n.
 */
data class ArrTypeImpl(override val itemType: ValueType, override val size: Int = -1) : ArrType {
    /**
     * Zero counts as a size; only negative values mean unsized.
     */
    val hasSize: Boolean get() = size >= 0

    override val typeName: String
        get() = if (hasSize) "array(${itemType.typeName}, $size)" else "array(${itemType.typeName})"

    override fun toString(): String = typeName

    companion object {
        val UNSIZED_NUM_ARR_TYPE = ArrTypeImpl(PrimType.NUM)
        val UNSIZED_BOOL_ARR_TYPE = ArrTypeImpl(PrimType.BOOL)
        val UNSIZED_STR_ARR_TYPE = ArrTypeImpl(PrimType.STR)
        val UNSIZED_ANY_ARR_TYPE = ArrTypeImpl(AnyType.ANY)
    }
}
