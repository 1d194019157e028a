/*
 * Reads the value of a series at the given index as a Double.
 */
package com.fenvetro.dxsp.dxscript.backend

import com.fenvetro.dxsp.Series

internal object OutDoublePusher {
    operator fun invoke(series: Series, index: Int): Double {
        return series.getValueAsDouble(index)
    }
}
