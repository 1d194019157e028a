package com.fenvetro.dxsp.dxscript.backend

import com.fenvetro.dxsp.IniValue
import com.fenvetro.dxsp.ScriptInit
import com.fenvetro.dxsp.Series

/**
 * Function object that forwards to ScriptInit.toSeries, so the conversion can be passed where a
 * two-argument function is expected.
 */
internal object ScriptInitToSeries : (ScriptInit, IniValue) -> Series {
    override fun invoke(p1: ScriptInit, p2: IniValue): Series {
        return p1.toSeries(p2)
    }
}
