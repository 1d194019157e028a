/*
 * Stateless helpers used while scripts are set up. They collect and fork the series a value refers
 * to, decide whether computation can proceed, and find the shared offset of an expression's
 * operands. They also check offsets and unwrap constant values, acting only on their arguments.
 */
package com.fenvetro.dxsp

import com.fenvetro.dxsp.ji.ForkContext
import com.fenvetro.dxsp.source.SourceCodeRegion

object IniValues {
    @JvmStatic
    fun forkSeriesArray(seriesArray: Array<Series>, forkCtx: ForkContext) =
        Array(seriesArray.size) { i -> seriesArray[i].fork(forkCtx) }

    /**
     * Collect from [value] information about what [Series] it refers to, return as array.
     */
    @JvmStatic
    fun collectSeriesToArray(value: IniValue): Array<Series> {
        // The hash set keeps each series once even when several record fields refer to it. Record
        // fields are visited recursively, and values that are neither records nor series are
        // skipped.
        val collected = HashSet<Series>()
        fun visit(v: IniValue) {
            if (v is IniRec) {
                for (p in v.fields.values) visit(p)
            } else if (v is Series)
                collected += v // remember all series
        }
        visit(value)
        return collected.toTypedArray()
    }

    /**
     * True as soon as the tick reaches the barrier of any one series, and false for an empty
     * array.
     */
    @JvmStatic
    fun isComputeBarrierPassed(currentTick: Int, series: Array<Series>) =
        series.any { currentTick >= it.computeBarrier }

    @JvmStatic
    fun getResultOrComputeIfPure(newInstance: ScriptInstance) =
        if (newInstance.isPure) {
            // pure instances are computed right away and their unpacked result is returned
            newInstance.computation.compute()
            newInstance.result.unpacked
        } else {
            newInstance.result
        }

    /**
     * Find common offset of values in series expression.
     * Used to find `it.offset` value.
     *
     * Returns zero when [isUnderRuntimeCondition] is set.
     */
    @JvmStatic
    fun findCommonOffset(isUnderRuntimeCondition: Boolean, vararg values: IniValue): Int {
        var haveUninited = false
        for (v in values) {
            if (!v.isInitialized) {
                // Uninitialized series may be read only at positive offsets, which are earlier
                // values.
                if (v is Series && v.offset <= 0) throw v.region.scriptException("only previous values of uninitialized series can be accessed")
                haveUninited = true
            }
        }
        if (isUnderRuntimeCondition) return 0 // force zero offset under runtime condition

        // The common offset is the smallest series offset, so offsets 3 and 1 give 1. If any
        // operand is uninitialized it drops by one, so 3 and 1 give 0.
        var offset = values.filterIsInstance<Series>().fold(Int.MAX_VALUE) { acc, v -> minOf(v.offset, acc) }
        if (offset == Int.MAX_VALUE) offset = 0 // no series among values
        if (haveUninited && offset > 0) offset--

        return offset
    }

    @JvmStatic
    private fun checkNonNegativeOffset(series: Series, region: SourceCodeRegion) {
        if (series.offset < 0) throw region.scriptException("value must not have negative offset: ${series.offset}")
    }

    @JvmStatic
    fun checkAvailableWithOffset(series: Series, region: SourceCodeRegion) {
        checkNonNegativeOffset(series, region)
        if (!series.isValueWithOffsetAvailable)
            throw region.scriptException("only previous values of uninitialized series can be accessed")
    }

    @JvmStatic
    fun checkIniAvailableWithOffset(iniValue: IniValue, region: SourceCodeRegion) {
        if (iniValue is Series)
            checkAvailableWithOffset(iniValue, region)
    }

    /**
     * These casts throw ClassCastException when the value is not a constant or holds another type.
     */
    @JvmStatic fun unwrapDouble(value: IniValue) = (value as IniConst).value as Double
    @JvmStatic fun unwrapBoolean(value: IniValue) = (value as IniConst).value as Boolean
    @JvmStatic fun unwrapString(value: IniValue) = (value as IniConst).value as String

    @JvmStatic fun unwrapConstValue(value: IniValue) = (value as IniConst).nullableValue
}
