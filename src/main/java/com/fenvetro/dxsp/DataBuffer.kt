/*
 * Declares a typed value buffer that is read by offset and written at its current position, with
 * boolean and double shortcuts and forking into another function context.
 */
package com.fenvetro.dxsp

import com.fenvetro.dxsp.type.ValueType

interface DataBuffer {
    val type: ValueType
    fun isConst(): Boolean
    fun getSize(): Int
    fun isSetOnCurrentTick(): Boolean
    fun getDomainSeriesDelegate(): DomainSeriesDelegate? = null
    fun ensureSize(size: Int)
    fun getValueAsBool(offset: Int): Boolean
    fun setCurrentValueFromBoolean(value: Boolean)
    fun getValueAsDouble(offset: Int): Double
    fun setCurrentValueAsDouble(value: Double)
    fun getValue(offset: Int): Any?
    fun setCurrentValue(value: Any?)
    fun fork(newCtx: FunContextImpl): DataBuffer
}
