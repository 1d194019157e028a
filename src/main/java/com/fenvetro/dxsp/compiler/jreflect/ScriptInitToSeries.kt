package com.fenvetro.dxsp.compiler.jreflect

import com.fenvetro.dxsp.IniValue
import com.fenvetro.dxsp.ScriptInit
import com.fenvetro.dxsp.Series

/**
 * Function-object form of ScriptInit.toSeries for one IniValue.
 */
internal object ScriptInitToSeries : (ScriptInit, IniValue) -> Series {
    override fun invoke(init: ScriptInit, value: IniValue): Series =
        init.toSeries(value)
}
