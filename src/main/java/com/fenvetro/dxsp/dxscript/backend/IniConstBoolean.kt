/*
 * Wraps the companion's ofBoolean factory as a two-argument function value, passing the value and
 * source region through unchanged.
 */
package com.fenvetro.dxsp.dxscript.backend

import com.fenvetro.dxsp.IniConst
import com.fenvetro.dxsp.source.SourceCodeRegion

internal class IniConstBoolean(private val companion: IniConst.Companion) : (Boolean, SourceCodeRegion) -> IniConst {
    override fun invoke(value: Boolean, region: SourceCodeRegion): IniConst {
        return companion.ofBoolean(value, region)
    }
}
