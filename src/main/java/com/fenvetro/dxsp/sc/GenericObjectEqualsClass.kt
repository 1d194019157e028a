/*
 * Defines a pure "equals" function over two values of one type, yielding a bool series. Both
 * arguments become series and a common offset is found for them. A bool output series is created
 * at that offset and fed by flows from both inputs, each at its offset relative to the common one.
 * GenericObjectEqualsComputation then compares them each tick.
 */
package com.fenvetro.dxsp.sc

import com.fenvetro.dxsp.IniValues
import com.fenvetro.dxsp.ScriptClassImpl
import com.fenvetro.dxsp.ScriptInitContext
import com.fenvetro.dxsp.ScriptInstance
import com.fenvetro.dxsp.ScriptMetaImpl
import com.fenvetro.dxsp.type.FunKind
import com.fenvetro.dxsp.type.FunTypeImpl
import com.fenvetro.dxsp.type.PrimType
import com.fenvetro.dxsp.type.ValueType

internal class GenericObjectEqualsClass(moduleName: String, paramType: ValueType) : ScriptClassImpl(
  ScriptMetaImpl(
    moduleName = moduleName,
    simpleName = "equals",
    type = FunTypeImpl.Builder(FunKind.PURE)
      .addParam(type = paramType)
      .addParam(type = paramType)
      .andResult(type = PrimType.BOOL),
    docString = doc
  )
) {

  override fun newInstance(ctx: ScriptInitContext): ScriptInstance {
    val aVal = ctx.getParamValueOrThrow(0)
    val bVal = ctx.getParamValueOrThrow(1)
    val a = ctx.init.toSeries(aVal)
    val b = ctx.init.toSeries(bVal)
    val vOfs = IniValues.findCommonOffset(ctx.isUnderRuntimeCondition, aVal, bVal)
    // Relative offsets: with a.offset 3 and vOfs 1, aOfs is 2.
    val aOfs = a.offset - vOfs
    val bOfs = b.offset - vOfs
    val v = ctx.init.createOffsetSeriesOfBool(vOfs, ctx.callsiteRegion)
    // Both flows must be registered so the output series depends on each input at its read offset.
    ctx.init.addOffsetFlow(a, v, aOfs)
    ctx.init.addOffsetFlow(b, v, bOfs)
    val cmp = GenericObjectEqualsComputation(a, aOfs, b, bOfs, v)
    return ScriptInstance(cmp, v)
  }

  companion object {
    private const val doc = "Checks whether values are equal."
  }
}
