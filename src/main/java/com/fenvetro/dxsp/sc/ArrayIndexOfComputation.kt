/*
 * Computes, on each evaluation, the position of an item in an array read from a series and writes
 * it to the current value of an output series. `ForBool`, `ForNum` and `ForAny` each cast the
 * stored array to one representation (`BooleanArray`, `DoubleArray`, `Array<*>`). A missing item
 * gives -1, stored as -1.0. The creator must set the lateinit series before `compute` or `fork`.
 * `fork` builds a fresh instance of the same variant through `newInstanceForFork`, forks each
 * series and copies the offsets.
 */
package com.fenvetro.dxsp.sc

import com.fenvetro.dxsp.ForkContextImpl
import com.fenvetro.dxsp.Series
import com.fenvetro.dxsp.ji.Computation
import com.fenvetro.dxsp.ji.ForkContext

abstract class ArrayIndexOfComputation : Computation {
    lateinit var seriesOfArrays: Series
    var seriesOfArraysOfs: Int = 0
    
    lateinit var itemSeries: Series
    var itemSeriesOfs: Int = 0
    
    lateinit var outSeries: Series
    
    @Suppress("NOTHING_TO_INLINE")
    inline fun Int.indexToNum(): Double = toDouble()
    
    abstract fun newInstanceForFork(): ArrayIndexOfComputation
    
    override fun fork(ctx: ForkContext): Computation {
        // Any other `ForkContext` implementation fails here with a ClassCastException.
        ctx as ForkContextImpl
        return newInstanceForFork().also { cmp ->
            cmp.seriesOfArrays = seriesOfArrays.fork(ctx)
            cmp.seriesOfArraysOfs = seriesOfArraysOfs
            cmp.itemSeries = itemSeries.fork(ctx)
            cmp.itemSeriesOfs = itemSeriesOfs
            cmp.outSeries = outSeries.fork(ctx)
        }
    }
    
    class ForBool : ArrayIndexOfComputation() {
        override fun newInstanceForFork(): ForBool = ForBool()
        
        override fun compute() {
            // Requires the stored value to be a `BooleanArray`; any other array form fails the
            // cast.
            val arr = seriesOfArrays.getValue(seriesOfArraysOfs) as BooleanArray
            val item = itemSeries.getValueAsBoolean(itemSeriesOfs)
            // Returns the first matching position, or -1 when the item is absent or the array is
            // empty.
            val res = arr.indexOf(item)
            outSeries.setCurrentValueAsDouble(res.indexToNum())
        }
    }
    
    class ForNum : ArrayIndexOfComputation() {
        override fun newInstanceForFork(): ForNum = ForNum()
        
        override fun compute() {
            val arr = seriesOfArrays.getValue(seriesOfArraysOfs) as DoubleArray
            val item = itemSeries.getValueAsDouble(itemSeriesOfs)
            // compareTo treats NaN as equal to NaN and tells -0.0 from 0.0
            val res = arr.indexOfFirst { it.compareTo(item) == 0 }
            outSeries.setCurrentValueAsDouble(res.indexToNum())
        }
    }
    
    class ForAny : ArrayIndexOfComputation() {
        override fun newInstanceForFork(): ForAny = ForAny()
        
        override fun compute() {
            val arr = seriesOfArrays.getValue(seriesOfArraysOfs) as Array<*>
            val item = itemSeries.getValue(itemSeriesOfs)
            // Matches by `equals` and returns the first match.
            val res = arr.indexOf(item)
            outSeries.setCurrentValueAsDouble(res.indexToNum())
        }
    }
}
