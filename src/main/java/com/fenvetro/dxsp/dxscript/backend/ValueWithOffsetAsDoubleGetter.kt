/*
 * Function object that returns the Double from getValueWithOffsetAsDouble on the given series.
 */
package com.fenvetro.dxsp.dxscript.backend

import com.fenvetro.dxsp.Series

internal object ValueWithOffsetAsDoubleGetter : (Series) -> Double {
        override fun invoke(series: Series): Double {
            return series.getValueWithOffsetAsDouble()
        }
    }
