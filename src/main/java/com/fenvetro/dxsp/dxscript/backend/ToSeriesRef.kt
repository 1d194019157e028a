/*
 * Acts as an unbound callable reference to ScriptInit.toSeries. It hands an IniValue to the given
 * ScriptInit and returns the Series that call produces, with arity 2 counting the ScriptInit
 * first.
 */
package com.fenvetro.dxsp.dxscript.backend

import com.fenvetro.dxsp.IniValue
import com.fenvetro.dxsp.ScriptInit
import com.fenvetro.dxsp.Series
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReferenceImpl

internal object ToSeriesRef : FunctionReferenceImpl(2, ScriptInit::class.java, "toSeries", "toSeries(Lcom/fenvetro/dxsp/IniValue;)Lcom/fenvetro/dxsp/Series;", 0), Function2<ScriptInit, IniValue, Any?> {
    override fun invoke(scriptInit: ScriptInit, value: IniValue): Series {
        return scriptInit.toSeries(value)
    }
}
