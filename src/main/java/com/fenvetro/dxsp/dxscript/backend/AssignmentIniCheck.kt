/*
 * Binds one IniValues instance so callers can run its offset availability check on an IniValue by
 * passing only the value and its source region.
 */
package com.fenvetro.dxsp.dxscript.backend

import com.fenvetro.dxsp.IniValue
import com.fenvetro.dxsp.IniValues
import com.fenvetro.dxsp.source.SourceCodeRegion

private class AssignmentIniCheck(private val values: IniValues) : (IniValue, SourceCodeRegion) -> Unit {
    override fun invoke(value: IniValue, region: SourceCodeRegion) {
        values.checkIniAvailableWithOffset(value, region)
    }
}
