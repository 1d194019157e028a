/*
 * Returns the SourceCodeRegion stored on a series, which links it back to the script source.
 */
package com.fenvetro.dxsp.dxscript.backend

import com.fenvetro.dxsp.Series
import com.fenvetro.dxsp.source.SourceCodeRegion

internal object SeriesRegion {
    operator fun invoke(receiver: Series): SourceCodeRegion {
        return receiver.region
    }
}
