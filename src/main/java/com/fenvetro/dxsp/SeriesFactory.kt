/*
 * Builds Series objects, giving each a new sequential id from this factory's counter. Constant
 * series wrap fixed-value buffers. Other series wrap ring buffers that share this factory's tick.
 * Bool and num constant buffers are cached by value, so equal constants reuse one buffer.
 */
package com.fenvetro.dxsp

import com.fenvetro.dxsp.source.SourceCodeRegion
import com.fenvetro.dxsp.type.ValueType

class SeriesFactory(private val tick: SeriesTick) {

    private var idCounter = 0
    /**
     * Keys are the boxed constants, and a Boolean never equals a Double, so the two kinds of
     * constant never share an entry.
     */
    private val cache = HashMap<Any, DataBuffer>()

    fun createConstSeriesOfBool(v: Boolean, r: SourceCodeRegion): Series {
        val buffer = cache.getOrPut(v) { BoolConstBuffer(v) }
        return createSeries(buffer, r)
    }

    fun createConstSeriesOfNum(v: Double, r: SourceCodeRegion): Series {
        val buffer = cache.getOrPut(v) { NumConstBuffer(v) }
        return createSeries(buffer, r)
    }

    /**
     * Boxed constants skip the cache, so each call builds a new buffer.
     */
    fun createConstSeriesOfBoxed(v: Any?, t: ValueType, r: SourceCodeRegion): Series =
        createSeries(AnyConstBuffer(t, v), r)

    fun createSeriesOfNum(offset: Int, r: SourceCodeRegion): Series =
        createSeries(NumRingBuffer(tick), r, offset)

    fun createSeriesOfBool(offset: Int, r: SourceCodeRegion): Series =
        createSeries(BoolRingBuffer(tick), r, offset)

    fun createSeriesOfBoxed(t: ValueType, offset: Int, r: SourceCodeRegion): Series =
        createSeries(AnyRingBuffer(t, tick), r, offset)

    /**
     * Shares the source buffer and adds offsets, e.g. a series at offset 2 shifted by 3 reads at
     * offset 5.
     */
    fun offsetSeries(series: Series, offset: Int, r: SourceCodeRegion, isInitialized: Boolean): Series =
        createSeries(series.buffer, r, series.offset + offset, isInitialized)

    fun createSeries(buffer: DataBuffer, region: SourceCodeRegion, offset: Int = 0, isInitialized: Boolean = true): Series {
        val id = getNewId()
        return Series(id, buffer, region, offset, isInitialized)
    }

    /**
     * Post-increment, so ids run 0, 1, 2, and so on.
     */
    private fun getNewId() = idCounter++
}
