/*
 * Reads the value at an index as a Boolean with the same call as CondiBooleanPusher.
 */
package com.fenvetro.dxsp.dxscript.backend

import com.fenvetro.dxsp.Series

internal object OutBooleanPusher {
    operator fun invoke(series: Series, index: Int): Boolean {
        return series.getValueAsBoolean(index)
    }
}
