/*
 * Acts as an unbound callable reference to ScriptInit.createSeries, so this singleton can be
 * passed wherever a three-argument function is expected and yields the Series built by the given
 * ScriptInit.
 */
package com.fenvetro.dxsp.dxscript.backend

import com.fenvetro.dxsp.ScriptInit
import com.fenvetro.dxsp.Series
import com.fenvetro.dxsp.source.SourceCodeRegion
import com.fenvetro.dxsp.type.ValueType
import kotlin.jvm.functions.Function3
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity 3 counts the ScriptInit receiver as the first argument, ahead of the value type and source
 * region.
 */
internal object CreateSeriesRef : FunctionReferenceImpl(3, ScriptInit::class.java, "createSeries", "createSeries(Lcom/fenvetro/dxsp/type/ValueType;Lcom/fenvetro/dxsp/source/SourceCodeRegion;)Lcom/fenvetro/dxsp/Series;", 0), Function3<ScriptInit, ValueType, SourceCodeRegion, Any?> {
    override fun invoke(scriptInit: ScriptInit, type: ValueType, region: SourceCodeRegion): Series {
        return scriptInit.createSeries(type, region)
    }
}
