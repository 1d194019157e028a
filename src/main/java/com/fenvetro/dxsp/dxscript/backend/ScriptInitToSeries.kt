/*
 * Stateless singleton function that takes the ScriptInit per call and returns its toSeries
 * conversion of the IniValue.
 */
package com.fenvetro.dxsp.dxscript.backend

import com.fenvetro.dxsp.IniValue
import com.fenvetro.dxsp.ScriptInit
import com.fenvetro.dxsp.Series

internal object ScriptInitToSeries : (ScriptInit, IniValue) -> Series {
    override fun invoke(scriptInit: ScriptInit, iniValue: IniValue): Series {
        return scriptInit.toSeries(iniValue)
    }
}
