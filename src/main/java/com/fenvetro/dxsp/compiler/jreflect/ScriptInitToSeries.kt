/*
 * Exposes toSeries as a two-argument function of a ScriptInit and an IniValue, and invoke calls
 * the method directly.
 */
package com.fenvetro.dxsp.compiler.jreflect

import com.fenvetro.dxsp.IniValue
import com.fenvetro.dxsp.ScriptInit
import com.fenvetro.dxsp.Series
import kotlin.reflect.KFunction2

internal object ScriptInitToSeries : KFunction2<ScriptInit, IniValue, Series> by ScriptInit::toSeries {
    override fun invoke(init: ScriptInit, value: IniValue): Series =
        init.toSeries(value)
}
