/*
 * Keeps one IniValues and hands each availability-with-offset check for a series and its source
 * region to it, returning nothing.
 */
package com.fenvetro.dxsp.dxscript.backend

import com.fenvetro.dxsp.IniValues
import com.fenvetro.dxsp.Series
import com.fenvetro.dxsp.source.SourceCodeRegion

internal class CheckAvailableWithOffset(private val iniValues: IniValues) {
    operator fun invoke(series: Series, region: SourceCodeRegion) {
        iniValues.checkAvailableWithOffset(series, region)
    }
}
