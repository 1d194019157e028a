package com.fenvetro.dxsp.dxscript.backend

import com.fenvetro.dxsp.IniValue
import com.fenvetro.dxsp.ScriptInit
import com.fenvetro.dxsp.Series

/**
 * Same forwarding as ScriptInitToSeries: each call goes to ScriptInit.toSeries.
 */
internal object ScriptInitIniValueToSeries : (ScriptInit, IniValue) -> Series {
    override fun invoke(p1: ScriptInit, p2: IniValue): Series {
        return p1.toSeries(p2)
    }
}
