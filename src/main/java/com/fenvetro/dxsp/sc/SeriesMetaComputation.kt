/*
 * Copies three properties of a source series (its size, initTicks and prefetch) into three numeric
 * output series on each compute call, converting each to Double. fork builds a new computation
 * over forked copies of all four series.
 */
package com.fenvetro.dxsp.sc

import com.fenvetro.dxsp.ForkContextImpl
import com.fenvetro.dxsp.Series
import com.fenvetro.dxsp.ji.Computation
import com.fenvetro.dxsp.ji.ForkContext

internal class SeriesMetaComputation(
    val series: Series,
    val bufferSizeSeries: Series,
    val initTicksSeries: Series,
    val prefetchSeries: Series,
): Computation {
    override fun compute() {
        bufferSizeSeries.setCurrentValueAsDouble(series.size.toDouble())
        initTicksSeries.setCurrentValueAsDouble(series.initTicks.toDouble())
        prefetchSeries.setCurrentValueAsDouble(series.prefetch.toDouble())
    }

    override fun fork(ctx: ForkContext): Computation {
        // The cast throws ClassCastException for any other ForkContext implementation.
        ctx as ForkContextImpl
        return SeriesMetaComputation(
            series.fork(ctx),
            bufferSizeSeries.fork(ctx),
            initTicksSeries.fork(ctx),
            prefetchSeries.fork(ctx),
        )
    }
}
