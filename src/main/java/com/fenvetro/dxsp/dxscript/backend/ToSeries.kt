/*
 * Converts an IniValue into a Series by calling toSeries on the given ScriptInit.
 */
package com.fenvetro.dxsp.dxscript.backend

import com.fenvetro.dxsp.IniValue
import com.fenvetro.dxsp.ScriptInit
import com.fenvetro.dxsp.Series

internal object ToSeries {
    operator fun invoke(scriptInit: ScriptInit, iniValue: IniValue): Series {
        return scriptInit.toSeries(iniValue)
    }
}
