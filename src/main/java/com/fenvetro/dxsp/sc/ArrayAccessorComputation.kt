/*
 * Performs the runtime lookup for `get`. compute reads the current array and index from their
 * series at the stored relative offsets, checks the index, and writes the element to the output
 * series. Subclasses supply only the array-kind specifics (size, element read and write, and a
 * fresh instance for forking) for DoubleArray, BooleanArray and Array<*> values. The five fields
 * are filled in by the creator before use, and fork copies them into a new instance of the same
 * subclass.
 */
package com.fenvetro.dxsp.sc

import com.fenvetro.dxsp.ForkContextImpl
import com.fenvetro.dxsp.Series
import com.fenvetro.dxsp.ji.Computation
import com.fenvetro.dxsp.ji.ForkContext
import com.fenvetro.dxsp.scriptException

sealed class ArrayAccessorComputation : Computation {
    lateinit var seriesOfArrays: Series
    var seriesOfArraysOfs: Int = 0
    lateinit var indexSeries: Series
    var indexOfs: Int = 0
    lateinit var outSeries: Series

    override fun compute() {
        // The array and the index are each read at their own offset, seriesOfArraysOfs and
        // indexOfs.
        val arrVal = seriesOfArrays.getValue(seriesOfArraysOfs)
            ?: throw scriptException("array value must not be null", seriesOfArrays.region)
        // The index is read as a double and truncated toward zero, so 2.7 selects element 2.
        val indexVal = indexSeries.getValueAsDouble(indexOfs)
        val index = indexVal.toInt()

        // NaN is checked explicitly because it converts to 0 and would otherwise pass. With a
        // three-element array, index 3.0 becomes 3 and fails the size check, as does positive
        // infinity, which converts to Int.MAX_VALUE.
        if (indexVal.isNaN() || index < 0 || getArraySize(arrVal) <= index) {
            val msg = "index out of bounds of the array: $indexVal"
            throw scriptException(msg, indexSeries.region)
        }

        setOutValue(outSeries, arrVal, index)
    }

    /**
     * A fork gets a new instance of the same subclass with forked series; the offsets are copied
     * as-is.
     */
    override fun fork(ctx: ForkContext): Computation {
        // The cast throws ClassCastException for any other ForkContext implementation.
        ctx as ForkContextImpl
        val fork = newInstanceForFork()
        fork.seriesOfArrays = seriesOfArrays.fork(ctx)
        fork.seriesOfArraysOfs = seriesOfArraysOfs
        fork.indexSeries = indexSeries.fork(ctx)
        fork.indexOfs = indexOfs
        fork.outSeries = outSeries.fork(ctx)
        return fork
    }

    abstract fun getArraySize(arr: Any): Int

    abstract fun setOutValue(outSeries: Series, arr: Any, index: Int)

    abstract fun newInstanceForFork(): ArrayAccessorComputation

    class ForNum : ArrayAccessorComputation() {
        override fun newInstanceForFork() = ForNum()

        /**
         * This assumes numeric arrays arrive as DoubleArray; the cast throws otherwise.
         */
        override fun getArraySize(arr: Any): Int = (arr as DoubleArray).size

        override fun setOutValue(outSeries: Series, arr: Any, index: Int) {
            val element = (arr as DoubleArray)[index]
            outSeries.setCurrentValueAsDouble(element)
        }
    }

    class ForBool : ArrayAccessorComputation() {
        override fun newInstanceForFork() = ForBool()

        /**
         * This assumes boolean arrays arrive as BooleanArray.
         */
        override fun getArraySize(arr: Any): Int = (arr as BooleanArray).size

        override fun setOutValue(outSeries: Series, arr: Any, index: Int) {
            val element = (arr as BooleanArray)[index]
            outSeries.setCurrentValueAsBoolean(element)
        }
    }

    class ForAny : ArrayAccessorComputation() {
        override fun newInstanceForFork() = ForAny()

        /**
         * String arrays, and any other object arrays, are handled through Array<*>.
         */
        override fun getArraySize(arr: Any): Int = (arr as Array<*>).size

        override fun setOutValue(outSeries: Series, arr: Any, index: Int) {
            val element = (arr as Array<*>)[index]
            outSeries.setCurrentValue(element)
        }
    }
}
