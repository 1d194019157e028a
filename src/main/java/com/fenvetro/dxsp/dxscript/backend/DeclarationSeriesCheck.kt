/*
 * Holds one IniValues instance and applies its offset availability check to a Series together with
 * the source region it was declared at.
 */
package com.fenvetro.dxsp.dxscript.backend

import com.fenvetro.dxsp.IniValues
import com.fenvetro.dxsp.Series
import com.fenvetro.dxsp.source.SourceCodeRegion

private class DeclarationSeriesCheck(private val values: IniValues) : (Series, SourceCodeRegion) -> Unit {
    override fun invoke(series: Series, region: SourceCodeRegion) {
        values.checkAvailableWithOffset(series, region)
    }
}
