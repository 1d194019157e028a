/*
 * Presents another series shifted back by a fixed ownOffset. Reads add ownOffset to the requested
 * offset, while writes, ensureSize, prefetch and computeBarrier pass straight through to the
 * wrapped series.
 */
package com.fenvetro.dxsp

import com.fenvetro.dxsp.ji.ForkContext
import com.fenvetro.dxsp.ji.RuntimeSeries

/**
 * Series wrapper that reads values of the wrapped series shifted by own offset.
 */
internal class OffsetSeries(
    private val series: Series,
    private val ownOffset: Int) : RuntimeSeries {

    override val offset get() = series.offset + ownOffset

    override val prefetch get() = series.prefetch

    override val computeBarrier get() = series.computeBarrier

    override fun ensureSize(size: Int) = series.ensureSize(size)

    override fun getValueAsBoolean(offset: Int) = series.getValueAsBoolean(offset + ownOffset)

    override fun setCurrentValueAsBoolean(value: Boolean) = series.setCurrentValueAsBoolean(value)

    /**
     * With ownOffset 2, a request for offset 1 reads offset 3 of the wrapped series.
     */
    override fun getValueAsDouble(offset: Int) = series.getValueAsDouble(offset + ownOffset)

    override fun setCurrentValueAsDouble(value: Double) = series.setCurrentValueAsDouble(value)

    override fun getValue(offset: Int): Any? = series.getValue(offset + ownOffset)

    override fun setCurrentValue(value: Any?) = series.setCurrentValue(value)

    /**
     * Looks up the forked counterpart of the wrapped series by its id in the fork context, keeping
     * the same shift.
     */
    override fun fork(ctx: ForkContext): OffsetSeries =
        OffsetSeries((ctx as ForkContextImpl).getSeriesById(series.id), ownOffset)
}
