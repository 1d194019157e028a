/*
 * Binds one IniValues instance so a Series can be checked for availability with offset by passing
 * only the series and its source region.
 */
package com.fenvetro.dxsp.dxscript.backend

import com.fenvetro.dxsp.IniValues
import com.fenvetro.dxsp.Series
import com.fenvetro.dxsp.source.SourceCodeRegion

private class AssignmentSeriesCheck(private val values: IniValues) : (Series, SourceCodeRegion) -> Unit {
    override fun invoke(series: Series, region: SourceCodeRegion) {
        values.checkAvailableWithOffset(series, region)
    }
}
