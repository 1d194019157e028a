/*
 * Function object that returns the Boolean from getValueWithOffsetAsBoolean on the given series.
 */
package com.fenvetro.dxsp.dxscript.backend

import com.fenvetro.dxsp.Series

internal object ValueWithOffsetAsBooleanGetter : (Series) -> Boolean {
        override fun invoke(series: Series): Boolean {
            return series.getValueWithOffsetAsBoolean()
        }
    }
