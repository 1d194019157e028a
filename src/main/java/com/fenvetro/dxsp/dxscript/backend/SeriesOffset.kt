/*
 * Reads the offset property of a series and returns it as an Int.
 */
package com.fenvetro.dxsp.dxscript.backend

import com.fenvetro.dxsp.Series

internal object SeriesOffset {
    operator fun invoke(receiver: Series): Int {
        return receiver.offset
    }
}
