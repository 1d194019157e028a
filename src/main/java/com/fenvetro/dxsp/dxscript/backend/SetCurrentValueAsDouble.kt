/*
 * Sets the current value of a series from a primitive Double.
 */
package com.fenvetro.dxsp.dxscript.backend

import com.fenvetro.dxsp.Series

internal object SetCurrentValueAsDouble {
    operator fun invoke(series: Series, value: Double) {
        series.setCurrentValueAsDouble(value)
    }
}
