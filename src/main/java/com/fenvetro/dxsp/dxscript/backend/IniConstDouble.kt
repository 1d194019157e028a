/*
 * Wraps the companion's ofDouble factory as a two-argument function value, passing the value and
 * source region through unchanged.
 */
package com.fenvetro.dxsp.dxscript.backend

import com.fenvetro.dxsp.IniConst
import com.fenvetro.dxsp.source.SourceCodeRegion

internal class IniConstDouble(private val companion: IniConst.Companion) : (Double, SourceCodeRegion) -> IniConst {
    override fun invoke(value: Double, region: SourceCodeRegion): IniConst {
        return companion.ofDouble(value, region)
    }
}
