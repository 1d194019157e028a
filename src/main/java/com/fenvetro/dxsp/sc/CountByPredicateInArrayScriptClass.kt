/*
 * Defines a ticker-kind "count" function that takes a constant array of bools, numbers or strings
 * plus a predicate over one item, and returns a numeric series. When an instance is created, the
 * predicate closure is specialized once per array element. Each resulting instance's result is
 * wired into the output series at offset 0. On every tick, Comp runs all predicate instances and
 * stores how many returned true. fork copies the instances and the output together.
 */
package com.fenvetro.dxsp.sc

import com.fenvetro.dxsp.IniClosure
import com.fenvetro.dxsp.IniConst
import com.fenvetro.dxsp.IniValues
import com.fenvetro.dxsp.ScriptClassImpl
import com.fenvetro.dxsp.ScriptInitContext
import com.fenvetro.dxsp.ScriptInstance
import com.fenvetro.dxsp.ScriptMetaImpl
import com.fenvetro.dxsp.Series
import com.fenvetro.dxsp.ji.Computation
import com.fenvetro.dxsp.ji.ForkContext
import com.fenvetro.dxsp.type.FunKind
import com.fenvetro.dxsp.type.FunTypeImpl
import com.fenvetro.dxsp.type.PrimType
import com.fenvetro.dxsp.type.ValueType

internal class CountByPredicateInArrayScriptClass(types: ValueType.Factory, moduleName: String, private val itemType: PrimType) :
  ScriptClassImpl(
    ScriptMetaImpl(
      moduleName = moduleName,
      simpleName = "count",
      type = FunTypeImpl.Builder(FunKind.TICKER)
        .addParam(
          type = types.createArrType(itemType),
          isConst = true
        )
        .addParam(
          type = FunTypeImpl.Builder(FunKind.TICKER)
            .addParam(type = itemType, isConst = true)
            .andResult(type = PrimType.BOOL)
        )
        .andResult(type = PrimType.NUM)
    )
  )
{

  override fun newInstance(ctx: ScriptInitContext): ScriptInstance {
    val arrIni = ctx.getParamValueOrThrow(0)
    // The array must be a constant; a null constant fails here with "array must not be null".
    val arrBoxed = IniValues.unwrapConstValue(arrIni.unpacked) ?: error("array must not be null")
    val predicateClosure = ctx.getParamValueOrThrow(1) as IniClosure
    val res = ctx.init.createSeries(PrimType.NUM, ctx.callsiteRegion)
    val items = when (itemType) {
      PrimType.BOOL -> (arrBoxed as BooleanArray).map { x -> IniConst.ofBoolean(x, arrIni.region) }
      PrimType.NUM -> (arrBoxed as DoubleArray).map { x -> IniConst.ofDouble(x, arrIni.region) }
      // Elements that are not Strings become null string constants.
      PrimType.STR -> (arrBoxed as Array<*>).map { x -> IniConst.ofString(x as? String, arrIni.region) }
    }
    // Each element gets its own instance with parameter 0 bound to that element, so a
    // three-element array yields three instances.
    val predicateInstances = items.map { item ->
      predicateClosure.specialize(ctx.callsiteRegion, mapOf(0 to item)).newInstance(ctx.init, true)
    }
    // The flows make the output depend on every predicate result.
    predicateInstances.forEach { inst -> ctx.init.addOffsetFlow(ctx.init.toSeries(inst.result), res, 0) }
    return ScriptInstance(Comp(predicateInstances, res), res, false)
  }

  class Comp(private val predicateInstances: List<ScriptInstance>, private val res: Series) : Computation {
    override fun compute() {
      // count visits every instance and computes it before reading its boolean, so results true,
      // false, true store 2.0.
      val count = predicateInstances.count { inst -> inst.compute(); IniValues.unwrapBoolean(inst.result.unpacked) }
      res.setCurrentValueAsDouble(count.toDouble())
    }

    override fun fork(ctx: ForkContext): Computation {
      return Comp(predicateInstances.map { it.fork(ctx) }, res.fork(ctx))
    }
  }
}
