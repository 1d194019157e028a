/*
 * Reads the value of a series at the given index as a Boolean.
 */
package com.fenvetro.dxsp.dxscript.backend

import com.fenvetro.dxsp.Series

internal object CondiBooleanPusher {
    operator fun invoke(series: Series, index: Int): Boolean {
        return series.getValueAsBoolean(index)
    }
}
