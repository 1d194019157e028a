/*
 * Defines the light script function toArray, which turns the latest size values of a series into
 * an array on every compute. newInstance checks size and creates an array-valued output series
 * carrying the input's offset. It then registers an offset flow reaching size - 1 steps back and
 * picks a ToArrayComputation subclass by item type. That subclass's three fields are assigned
 * after construction, before the instance is returned.
 */
package com.fenvetro.dxsp.sc

import com.fenvetro.dxsp.ExceededMaxArrayLengthScriptException
import com.fenvetro.dxsp.IniValues
import com.fenvetro.dxsp.ScriptClassImpl
import com.fenvetro.dxsp.ScriptInitContext
import com.fenvetro.dxsp.ScriptInstance
import com.fenvetro.dxsp.ScriptMetaImpl
import com.fenvetro.dxsp.scriptException
import com.fenvetro.dxsp.type.ArrTypeImpl
import com.fenvetro.dxsp.type.FunKind
import com.fenvetro.dxsp.type.FunTypeImpl
import com.fenvetro.dxsp.type.PrimType
import com.fenvetro.dxsp.type.ValueType

internal class ToArray(moduleName: String, itemType: ValueType): ScriptClassImpl(
    ScriptMetaImpl(
        moduleName,
        "toArray",
        FunTypeImpl.Builder(FunKind.LIGHT)
            .addParam(itemType, name = "series")
            .addParam(PrimType.NUM, true, name = "size")
            .andResult(ArrTypeImpl(itemType)),
        docString = doc,
        paramDocs = paramDocs,
        resultDocString = resultDoc,
    )
) {
    override fun newInstance(ctx: ScriptInitContext): ScriptInstance {
        @Suppress("NAME_SHADOWING") val init = ctx.init
        val seriesIni = ctx.getParamValueOrThrow(0)
        val sizeIni = ctx.getParamValueOrThrow(1)
        val series = init.toSeries(seriesIni)
        // Fractional sizes are truncated toward zero, e.g. 3.9 gives 3.
        val size = IniValues.unwrapDouble(sizeIni).toInt()
        if (size < 0) {
            throw scriptException("size must not be negative", sizeIni.region)
        }
        // The limit is checked after truncation, so a size of 3.9 against a limit of 3 passes as
        // 3.
        if (size > init.maxArrayLength) {
            throw ExceededMaxArrayLengthScriptException.create(init.maxArrayLength, size, sizeIni.region)
        }

        // The cast relies on the result type built in the constructor being an ArrTypeImpl.
        val outType = ctx.funResultType as ArrTypeImpl
        val out = init.createOffsetSeriesOfBoxed(outType, series.offset, ctx.callsiteRegion)

        // size - 1 equals the deepest offset compute reads, since it reads offsets 0 through size
        // - 1; with size 0 this passes -1 and compute reads nothing.
        init.addOffsetFlow(series, out, size - 1)

        val itemType = outType.itemType
        // Strings share the generic ForAny variant, and any other item type fails with a script
        // error.
        val cmp = when {
            itemType.isNum  -> ToArrayComputation.ForNum()
            itemType.isBool -> ToArrayComputation.ForBool()
            itemType.isStr  -> ToArrayComputation.ForAny()
            else -> throw scriptException("unsupported array item type: $itemType", series.region)
        }
        cmp.inSeries = series
        cmp.arraySize = size
        cmp.outSeries = out

        return ScriptInstance(cmp, out)
    }

    companion object {
        private const val doc = "Constructs an array from last `size` series values."

        private val paramDocs = mapOf(
            0 to "a series",
            1 to "array size",
        )
        private const val resultDoc = "array of last values"
    }
}
