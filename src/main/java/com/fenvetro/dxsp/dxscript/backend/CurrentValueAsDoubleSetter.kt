/*
 * Writes a Double as the given series' current value through setCurrentValueAsDouble.
 */
package com.fenvetro.dxsp.dxscript.backend

import com.fenvetro.dxsp.Series

internal object CurrentValueAsDoubleSetter : (Series, Double) -> Unit {
            override fun invoke(series: Series, value: Double) {
                series.setCurrentValueAsDouble(value)
            }
        }
