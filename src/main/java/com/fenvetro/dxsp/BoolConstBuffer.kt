/*
 * A BOOL-typed buffer holding one fixed boolean, returned unchanged for any offset requested.
 */
package com.fenvetro.dxsp

import com.fenvetro.dxsp.type.PrimType
import com.fenvetro.dxsp.type.ValueType

internal class BoolConstBuffer(private val value: Boolean) : AbstractConstBuffer() {
    override val type: ValueType get() = PrimType.BOOL
    override fun getValueAsBool(offset: Int) = value
    override fun getValue(offset: Int): Any = value
}
