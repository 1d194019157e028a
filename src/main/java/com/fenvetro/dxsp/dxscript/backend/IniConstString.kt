/*
 * Wraps the companion's ofString factory as a function value; a null string is handed through to
 * ofString as is.
 */
package com.fenvetro.dxsp.dxscript.backend

import com.fenvetro.dxsp.IniConst
import com.fenvetro.dxsp.source.SourceCodeRegion

internal class IniConstString(private val companion: IniConst.Companion) : (String?, SourceCodeRegion) -> IniConst {
    override fun invoke(value: String?, region: SourceCodeRegion): IniConst {
        return companion.ofString(value, region)
    }
}
