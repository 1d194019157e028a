package com.fenvetro.dxsp.type

/**
 * All items share itemType, whatever the size.
 */
interface ArrType : ValueType {
    val itemType: ValueType

    /**
     * Negative for an unsized array.
     */
    val size: Int
}
