/*
 * Constant buffer holding one value of any type. Forking copies an array value into a new
 * DoubleArray, BooleanArray or object array, chosen by item type, so the fork gets its own
 * top-level array. Non-array or null values share the instance.
 */
package com.fenvetro.dxsp

import com.fenvetro.dxsp.type.ArrType
import com.fenvetro.dxsp.type.ValueType

class AnyConstBuffer(override val type: ValueType, private val value: Any?) : AbstractConstBuffer() {

    override fun getValue(offset: Int) = value

    override fun fork(newCtx: FunContextImpl): AbstractConstBuffer {
        // Deep copy if arr
        val oldValue = value
        if (oldValue != null && type.isArr) {
            val t = (type as ArrType).itemType
            val newVal = when {
                t.isNum -> (oldValue as DoubleArray).copyOf()
                t.isBool -> (oldValue as BooleanArray).copyOf()
                else -> (oldValue as Array<*>).copyOf()
            }
            return AnyConstBuffer(type, newVal)
        }

        return super.fork(newCtx)
    }
}
