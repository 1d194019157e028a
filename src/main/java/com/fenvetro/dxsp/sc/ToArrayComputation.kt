/*
 * Builds an array from the input series' values at offsets 0 up to arraySize - 1 on each compute,
 * then writes it as the output series' current value. The base class holds the input, size and
 * output used by three subclasses that differ only in element type: primitive double, primitive
 * boolean, or boxed objects. inSeries and outSeries are lateinit, so compute or fork before they
 * are assigned throws UninitializedPropertyAccessException.
 */
package com.fenvetro.dxsp.sc

import com.fenvetro.dxsp.ForkContextImpl
import com.fenvetro.dxsp.Series
import com.fenvetro.dxsp.ji.Computation
import com.fenvetro.dxsp.ji.ForkContext

abstract class ToArrayComputation: Computation {
    lateinit var inSeries: Series
    var arraySize = 0
    lateinit var outSeries: Series

    /**
     * The subclass supplies an empty instance of its own type, then the size is copied and both
     * series are forked into it.
     */
    override fun fork(ctx: ForkContext): Computation {
        ctx as ForkContextImpl
        val forked = newInstanceForFork()
        forked.inSeries = inSeries.fork(ctx)
        forked.arraySize = arraySize
        forked.outSeries = outSeries.fork(ctx)
        return forked
    }

    abstract fun newInstanceForFork(): ToArrayComputation

    class ForNum: ToArrayComputation() {
        override fun newInstanceForFork(): ForNum = ForNum()

        override fun compute() {
            // A new array is allocated on every compute rather than reused.
            val arr = DoubleArray(arraySize)
            // Array index equals series offset, so arraySize 3 gives the values at offsets 0, 1
            // and 2, with the current value first.
            repeat(arraySize) { ofs ->
                arr[ofs] = inSeries.getValueAsDouble(ofs)
            }
            outSeries.setCurrentValue(arr)
        }
    }

    class ForBool: ToArrayComputation() {
        override fun newInstanceForFork(): ForBool = ForBool()

        override fun compute() {
            val arr = BooleanArray(arraySize)
            repeat(arraySize) { ofs ->
                arr[ofs] = inSeries.getValueAsBoolean(ofs)
            }
            outSeries.setCurrentValue(arr)
        }
    }

    class ForAny: ToArrayComputation() {
        override fun newInstanceForFork(): ForAny = ForAny()

        override fun compute() {
            val arr = arrayOfNulls<Any>(arraySize)
            repeat(arraySize) { ofs ->
                arr[ofs] = inSeries.getValue(ofs)
            }
            outSeries.setCurrentValue(arr)
        }
    }
}
