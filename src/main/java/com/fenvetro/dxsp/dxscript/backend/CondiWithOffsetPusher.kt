/*
 * Reads a series value as a Boolean through its offset-based getter, with no index.
 */
package com.fenvetro.dxsp.dxscript.backend

import com.fenvetro.dxsp.Series

internal object CondiWithOffsetPusher {
    operator fun invoke(series: Series): Boolean {
        return series.getValueWithOffsetAsBoolean()
    }
}
