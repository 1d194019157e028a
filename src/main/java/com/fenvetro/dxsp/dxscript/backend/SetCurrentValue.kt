/*
 * Sets the current value of a series to any object, null included.
 */
package com.fenvetro.dxsp.dxscript.backend

import com.fenvetro.dxsp.Series

internal object SetCurrentValue {
    operator fun invoke(series: Series, value: Any?) {
        series.setCurrentValue(value)
    }
}
