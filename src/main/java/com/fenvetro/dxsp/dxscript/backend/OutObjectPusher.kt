/*
 * Reads the untyped, possibly null value of a series at the given index.
 */
package com.fenvetro.dxsp.dxscript.backend

import com.fenvetro.dxsp.Series

internal object OutObjectPusher {
    operator fun invoke(series: Series, index: Int): Any? {
        return series.getValue(index)
    }
}
