package com.fenvetro.dxsp.ji

/**
 * A series as library code sees it: values by offset (0 is the current value).
 */
interface RuntimeSeries {
    val offset: Int
    val prefetch: Int
    val computeBarrier: Int

    /**
     * Keeps at least [size] values of history.
     */
    fun ensureSize(size: Int)

    fun getValueAsBoolean(offset: Int): Boolean
    fun getValueAsDouble(offset: Int): Double
    fun getValue(offset: Int): Any?

    fun setCurrentValueAsBoolean(value: Boolean)
    /**
     * Only the current slot, offset 0, can be written through this interface; history is read-only
     * here.
     */
    fun setCurrentValueAsDouble(value: Double)
    fun setCurrentValue(value: Any?)

    fun fork(ctx: ForkContext): RuntimeSeries
}
