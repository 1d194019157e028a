/*
 * Stores any value, null included, as the given series' current value through setCurrentValue.
 */
package com.fenvetro.dxsp.dxscript.backend

import com.fenvetro.dxsp.Series

internal object CurrentValueSetter : (Series, Any?) -> Unit {
            override fun invoke(series: Series, value: Any?) {
                series.setCurrentValue(value)
            }
        }
