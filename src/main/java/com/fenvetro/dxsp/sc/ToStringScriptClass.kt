/*
 * Defines a pure script function named toString that takes one parameter of the given type and
 * returns a string. Each new instance turns the argument into a series and creates a string result
 * series at a common offset. It links the two with an offset flow and hands both series to a
 * ToStringComputation, along with the string length limit and the truncation postfix.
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

internal class ToStringScriptClass(moduleName: String, paramType: ValueType) :
    ScriptClassImpl(ScriptMetaImpl(moduleName, "toString",
        FunTypeImpl.Builder(FunKind.PURE)
            .addParam(paramType)
            .andResult(PrimType.STR),
        docString = DOC
    )) {

    override fun newInstance(ctx: ScriptInitContext): ScriptInstance {
        val aVal = ctx.getParamValueOrThrow(0)
        val init = ctx.init
        val a = init.toSeries(aVal)
        val vOfs = IniValues.findCommonOffset(ctx.isUnderRuntimeCondition, aVal)
        // The argument's lag relative to the result: for example, a.offset 3 and vOfs 1 give 2.
        val aOfs = a.offset - vOfs
        val v = init.createOffsetSeriesOfBoxed(PrimType.STR, vOfs, ctx.callsiteRegion)
        init.addOffsetFlow(a, v, aOfs)
        return ScriptInstance(ToStringComputation(a, aOfs, v,
            init.maxStringLength, init.truncatedStringPostfix), v)
    }

    companion object {
        private const val DOC = "Converts a value to a string."
    }
}
