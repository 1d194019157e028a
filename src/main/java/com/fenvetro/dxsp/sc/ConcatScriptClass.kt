/*
 * Defines the pure script function `plus`, which takes a string and a value of the given type and
 * returns a string. `newInstance` turns both arguments into series and creates a boxed string
 * output at their common offset. It links each input to that output by an offset flow. It then
 * hands the series, their relative offsets and the init's length limit and truncation postfix to
 * `ConcatStringComputation`.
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

internal class ConcatScriptClass(moduleName: String, paramType: ValueType) :
    ScriptClassImpl(ScriptMetaImpl(moduleName, "plus",
        FunTypeImpl.Builder(FunKind.PURE)
            .addParam(PrimType.STR)
            .addParam(paramType)
            .andResult(PrimType.STR),
        docString = DOC
    )) {

    override fun newInstance(ctx: ScriptInitContext): ScriptInstance {
        val aVal = ctx.getParamValueOrThrow(0)
        val bVal = ctx.getParamValueOrThrow(1)
        val init = ctx.init
        val a = init.toSeries(aVal)
        val b = init.toSeries(bVal)
        // Each input's read offset is its own offset minus this common one, matching the output's
        // position.
        val vOfs = IniValues.findCommonOffset(ctx.isUnderRuntimeCondition, aVal, bVal)
        val aOfs = a.offset - vOfs
        val bOfs = b.offset - vOfs
        val v = init.createOffsetSeriesOfBoxed(PrimType.STR, vOfs, ctx.callsiteRegion)
        init.addOffsetFlow(a, v, aOfs)
        init.addOffsetFlow(b, v, bOfs)
        // The length limit and postfix are read once here and fixed for this instance and its
        // forks.
        return ScriptInstance(ConcatStringComputation(a, aOfs, b, bOfs, v,
            init.maxStringLength, init.truncatedStringPostfix), v)
    }

    companion object {
        private const val DOC = "Concatenates a string with a value."
    }
}
