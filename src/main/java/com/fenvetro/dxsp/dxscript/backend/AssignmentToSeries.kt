/*
 * Converts an IniValue into a Series through ScriptInit.toSeries, packaged as a two-argument
 * function object.
 */
package com.fenvetro.dxsp.dxscript.backend

import com.fenvetro.dxsp.IniValue
import com.fenvetro.dxsp.ScriptInit
import com.fenvetro.dxsp.Series

private object AssignmentToSeries : (ScriptInit, IniValue) -> Series {
    override fun invoke(scriptInit: ScriptInit, value: IniValue): Series =
        scriptInit.toSeries(value)
}
