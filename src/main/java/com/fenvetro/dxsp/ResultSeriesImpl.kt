/*
 * Exposes one value series as a result record whose current value is read at a fixed lookback from
 * the wrapped series, and whose readiness depends on the function context's tick count. Value
 * reads go straight to the wrapped series at the combined offset. A lazily built offset view is
 * available only when no aligning offset is set. fork rebinds the same series id and its domain
 * series to another fork context.
 */
package com.fenvetro.dxsp

import com.fenvetro.dxsp.type.ValueType

class ResultSeriesImpl internal constructor(
    override val generatedName: String,
    val iniSeries: Series,
    // prefetch includes offset
    private val prefetchWithOffset: Int,
    val prefetchAligningOffset: Int,
    internal val funCtx: FunContextImpl,
    override val domainSeriesOrNull: DomainSeriesImpl? = null
) : AbstractResultRecord(), ResultSeries {

    /**
     * This is the lookback used by every value read; for example, a series offset of 2 with an
     * aligning offset of 3 reads 5 ticks back.
     */
    private val effectiveOffset: Int = iniSeries.offset + prefetchAligningOffset

    override val series: ResultSeriesImpl get() = this

    private var offsetSeries: ScriptOffsetSeriesImpl? = null

    fun getOffsetSeries(): ScriptOffsetSeries {
        check(prefetchAligningOffset == 0) {
            "offset series are not supported in prefetch-align mode"
        }

        // The offset view is created on the first call and the same instance is returned
        // afterward.
        return offsetSeries ?: ScriptOffsetSeriesImpl(this).also { offsetSeries = it }
    }

    override val fields: List<ResultRecord> get() = emptyList()

    override val type: ValueType get() = iniSeries.type

    override fun isConst(): Boolean = iniSeries.isConst

    override val prefetch: Int get() = prefetchWithOffset

    override fun isValueAvailable(): Boolean {
        ensureNonNegativeOffset()
        // With a prefetch of 5, ticks 0 through 4 report unavailable even if the series was set on
        // that tick.
        return iniSeries.isSetOnCurrentTick && funCtx.currentTick >= prefetchWithOffset
    }

    override val currentValueAsBoolean: Boolean get() = iniSeries.getValueAsBoolean(effectiveOffset)
    override val currentValueAsDouble: Double get() = iniSeries.getValueAsDouble(effectiveOffset)
    override val currentValue: Any? get() = iniSeries.getValue(effectiveOffset)

    override fun fork(
        forkContext: ForkContextImpl,
        forkedDomainSeriesStore: DomainSeriesStore
    ): ResultSeriesImpl {
        val forkedSeries = forkContext.getSeriesById(iniSeries.id)
        return ResultSeriesImpl(
            generatedName,
            forkedSeries,
            prefetchWithOffset,
            prefetchAligningOffset,
            forkContext.funContext,
            forkedDomainSeriesStore.findBySeriesId(forkedSeries.id)
        )
    }

    private fun ensureNonNegativeOffset() {
        check(iniSeries.offset >= 0) {
            "unable to determine readiness with negative offset"
        }
    }
}
