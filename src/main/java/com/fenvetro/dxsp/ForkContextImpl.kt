/*
 * Forks every series in a store into a new function context, making a new fork context over a
 * fresh store with the same maximum series id. The mapping links a series id to the origin buffer
 * series it reads from. When a mapped series is forked, it shares the buffer of its forked origin
 * instead of getting its own.
 */
package com.fenvetro.dxsp

import com.fenvetro.dxsp.ji.ForkContext

class ForkContextImpl(
    private val funCtx: FunContextImpl,
    private val seriesStore: SeriesStore,
    offsetSeriesMapping: Map<Int, Int>,
) : ForkContext {

    /**
     * A copy, so later changes to the caller's map do not reach this context. The same mapping is
     * passed to each fork.
     */
    private val offsetSeriesMapping: HashMap<Int, Int> = HashMap(offsetSeriesMapping)

    override val funContext get(): FunContextImpl = funCtx

    fun getSeriesById(seriesId: Int): Series {
        return seriesStore[seriesId]
            ?: throw IllegalStateException("Series is not found during fork: id=$seriesId")
    }

    fun fork(newFunCtx: FunContextImpl): ForkContextImpl {
        val forkedStore = SeriesStore(seriesStore.maxSeriesId)

        // first of all, fork origin buffer series that is already used as the origin
        for (originBufferSeriesId in offsetSeriesMapping.values) {
            // Several series can share one origin, so this check forks each origin only once.
            if (originBufferSeriesId !in forkedStore) {
                val originBufferSeries = getSeriesById(originBufferSeriesId)
                val forkedSeries = originBufferSeries.createForkedSeries(newFunCtx)
                forkedStore.addSeries(forkedSeries)
            }
        }

        for (s in seriesStore.allSeries) {
            // Origins forked in the first loop are already in the store and are skipped here. For
            // that reason, mapped series always find their origin.
            if (s != null && s.id !in forkedStore) {
                val originBufferSeriesId = offsetSeriesMapping[s.id]
                val newSeries = if (originBufferSeriesId != null) {
                    val forkedOriginBufferSeries = forkedStore[originBufferSeriesId]
                        ?: throw IllegalStateException(
                            "Origin buffer series is not found: id=$originBufferSeriesId"
                        )
                    val originBuffer = forkedOriginBufferSeries.buffer
                    s.createForkedSeriesWithBuffer(originBuffer)
                } else {
                    s.createForkedSeries(newFunCtx)
                }
                forkedStore.addSeries(newSeries)
            }
        }

        return ForkContextImpl(newFunCtx, forkedStore, offsetSeriesMapping)
    }
}
