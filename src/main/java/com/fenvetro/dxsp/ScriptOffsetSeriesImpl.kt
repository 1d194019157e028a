/*
 * Reads every property live from the result series' iniSeries, so the values follow it.
 */
package com.fenvetro.dxsp

class ScriptOffsetSeriesImpl(override val resultSeries: ResultSeriesImpl) : ScriptOffsetSeries {
    private val ini: Series
        get() = resultSeries.iniSeries

    override val offset: Int
        get() = ini.offset

    override val prefetchWithoutOffset: Int
        get() = ini.prefetch

    /**
     * True only when a value was set this tick and the current tick has reached the prefetch.
     */
    override val isAvailableWithoutOffset: Boolean
        get() = ini.isSetOnCurrentTick && resultSeries.funCtx.currentTick >= ini.prefetch

    override val currentValueWithoutOffset: Any?
        get() = ini.getValue(0)
}
