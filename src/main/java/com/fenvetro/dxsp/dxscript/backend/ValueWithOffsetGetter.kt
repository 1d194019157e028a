/*
 * Function object that returns the nullable result of getValueWithOffset on the given series.
 */
package com.fenvetro.dxsp.dxscript.backend

import com.fenvetro.dxsp.Series

internal object ValueWithOffsetGetter : (Series) -> Any? {
        override fun invoke(series: Series): Any? {
            return series.getValueWithOffset()
        }
    }
