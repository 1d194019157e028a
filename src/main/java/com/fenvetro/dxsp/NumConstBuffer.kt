package com.fenvetro.dxsp

import com.fenvetro.dxsp.type.PrimType
import com.fenvetro.dxsp.type.ValueType

/**
 * Numeric buffer with value specified as constructor argument.
 * This is permanent value buffer that returns only one value given during construction.
 */
internal class NumConstBuffer(private val value: Double) : AbstractConstBuffer() {

    override val type: ValueType get() = PrimType.NUM

    /**
     * The offset is ignored, so every bar sees the same value.
     */
    override fun getValueAsDouble(offset: Int) = value

    override fun getValue(offset: Int): Any = value
}
