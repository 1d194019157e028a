/*
 * Defines a pure "prefetch" function that returns a series of the same type as its input. The
 * constant prefetch argument must be a non-negative integer. The output is an offset series of the
 * input at offset 0, with a flow added from the input at offset prefetch and no size check. No
 * computation runs per tick, so the returned series is only this wiring.
 */
package com.fenvetro.dxsp.sc

import com.fenvetro.dxsp.EmptyComputation
import com.fenvetro.dxsp.IniValues
import com.fenvetro.dxsp.ScriptClassImpl
import com.fenvetro.dxsp.ScriptInitContext
import com.fenvetro.dxsp.ScriptInstance
import com.fenvetro.dxsp.ScriptMetaImpl
import com.fenvetro.dxsp.scriptException
import com.fenvetro.dxsp.type.FunKind
import com.fenvetro.dxsp.type.FunTypeImpl
import com.fenvetro.dxsp.type.PrimType
import com.fenvetro.dxsp.type.ValueType

internal class PrefetchScriptClass(moduleName: String, type: ValueType) :
  ScriptClassImpl(
    ScriptMetaImpl(
      moduleName = moduleName,
      simpleName = "prefetch",
      type = FunTypeImpl.Builder(FunKind.PURE)
        .addParam(type = type, name = "series")
        .addParam(type = PrimType.NUM, isConst = true, name = "prefetch")
        .andResult(type = type),
      docString = doc,
      paramDocs = paramDocs,
      resultDocString = resultDoc
    )
  ) {

  override fun newInstance(ctx: ScriptInitContext): ScriptInstance {
    val value = ctx.init.toSeries(ctx.getParamValueOrThrow(0))
    val prefetchIni = ctx.getParamValueOrThrow(1)
    // Its result is discarded; only the call itself is kept.
    IniValues.findCommonOffset(ctx.isUnderRuntimeCondition, value)
    val prefetchDouble = IniValues.unwrapDouble(prefetchIni)
    val prefetch = prefetchDouble.toInt()
    // Rejects fractions: 2.5 truncates to 2, and 2.0 differs from 2.5.
    if (prefetch.toDouble() != prefetchDouble) {
      throw scriptException("prefetch must be an integer", ctx.callsiteRegion)
    }
    // A value such as -3 passes the integer check and is stopped here.
    if (prefetch < 0) {
      throw scriptException("prefetch must not be negative", ctx.callsiteRegion)
    }
    val out = ctx.init.offsetSeries(value, 0, ctx.callsiteRegion, true)
    // This flow, not a computation, carries the prefetch amount.
    ctx.init.addOffsetFlowWithoutEnsureSize(value, out, prefetch)
    return ScriptInstance(EmptyComputation.INSTANCE, out)
  }

  companion object {
    private const val resultDoc = "series with prefetch"
    private val doc = "Forces `series` to have `prefetch`."
    /**
     * Docs are keyed by parameter index.
     */
    private val paramDocs = mapOf(0 to "series", 1 to "prefetch")
  }

}
