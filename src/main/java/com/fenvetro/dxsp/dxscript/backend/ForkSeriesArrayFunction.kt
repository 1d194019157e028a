/*
 * Binds an IniValues instance and hands each call to its forkSeriesArray, which turns a series
 * array and fork context into the returned series array.
 */
package com.fenvetro.dxsp.dxscript.backend

import com.fenvetro.dxsp.IniValues
import com.fenvetro.dxsp.Series
import com.fenvetro.dxsp.ji.ForkContext

private class ForkSeriesArrayFunction(
        private val values: IniValues
) : (Array<Series>, ForkContext) -> Array<Series> {
        override fun invoke(arrayOfSeries: Array<Series>, forkContext: ForkContext): Array<Series> {
            return values.forkSeriesArray(arrayOfSeries, forkContext)
        }
}
