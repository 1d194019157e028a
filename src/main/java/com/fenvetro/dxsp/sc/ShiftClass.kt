/*
 * Defines the pure script function shift, which returns its input series viewed at an integer
 * offset, as in expressions like series[1]. newInstance checks the offset, has the init context
 * create the offset series, and registers a flow from input to output. The returned instance uses
 * EmptyComputation, so the output gets its values only through that flow.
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

internal class ShiftClass(moduleName: String, outType: ValueType): ScriptClassImpl(
    ScriptMetaImpl(
        moduleName,
        "shift",
        FunTypeImpl.Builder(FunKind.PURE)
            .addParam(outType, name = "series")
            .addParam(PrimType.NUM, true, name = "offset")
            .andResult(outType),
        docString = doc,
        paramDocs = paramDocs,
        resultDocString = resultDoc,
    )
) {
    override fun newInstance(ctx: ScriptInitContext): ScriptInstance {
        @Suppress("NAME_SHADOWING") val init = ctx.init
        val valueIni = ctx.getParamValueOrThrow(0)
        val offsetIni = ctx.getParamValueOrThrow(1)
        val value = init.toSeries(valueIni)
        val offsetDouble = IniValues.unwrapDouble(offsetIni)
        // toInt truncates, so comparing the result back to the original rejects non-integers: 2.5
        // becomes 2, and 2.0 != 2.5 raises the error, while 3.0 passes. NaN becomes 0 and also
        // fails, as do values beyond the Int range.
        val offset = offsetDouble.toInt()
        if (offset.toDouble() != offsetDouble) {
            throw scriptException("offset must be an integer", ctx.callsiteRegion)
        }
        val out = init.offsetSeries(value, offset, ctx.callsiteRegion, value.isInitialized)
        // This branch is taken only when the input is unshifted, not yet initialized and the shift
        // is positive; shifting by 0, or shifting an already offset series, takes the ordinary
        // flow.
        if (value.offset == 0 && !value.isInitialized && offset > 0) {
            // Special case for building a recursive dependency
            // when offsetting by value itself.
            init.addForwardRecursiveOffsetFlow(value, out, 0)
        } else {
            init.addOffsetFlow(value, out, 0)
        }
        return ScriptInstance(EmptyComputation.INSTANCE, out)
    }

    companion object {
        private const val doc = "Shifts given `series` with an `offset`.\n\n" +
                "Most commonly this operation is used to obtain previous values.\n" +
                "E.g. `series - series[1]` is a difference between current and previous value of a series."

        private val paramDocs = mapOf(
            0 to "series",
            1 to "backward-oriented offset",
        )
        private const val resultDoc = "shifted series"
    }
}
