/*
 * Defines the script function `get`, typed for one item type, which builds the per-call series
 * wiring for indexed array access. newInstance reads the array and index arguments, places the
 * output series at a shared offset and records how far each input lies from it. It then picks a
 * typed computation that performs the lookup at runtime. Numeric and boolean items get specialized
 * computations, string items get the generic one, and any other item type is rejected with a
 * script exception.
 */
package com.fenvetro.dxsp.sc

import com.fenvetro.dxsp.IniValues
import com.fenvetro.dxsp.ScriptClassImpl
import com.fenvetro.dxsp.ScriptInitContext
import com.fenvetro.dxsp.ScriptInstance
import com.fenvetro.dxsp.ScriptMetaImpl
import com.fenvetro.dxsp.buildFunType
import com.fenvetro.dxsp.scriptException
import com.fenvetro.dxsp.type.ArrTypeImpl
import com.fenvetro.dxsp.type.FunKind
import com.fenvetro.dxsp.type.PrimType
import com.fenvetro.dxsp.type.ValueType

/**
 * Implementation of `get(array, index)` function.
 *
 * By convention, zero-base is used, i.e. `get([1, 2, 3], 0) === 1`.
 * If given `index` is out of array bounds, a script exception is thrown.
 *
 * [itemType] should be a [ValueType] of elements of an array to be accessed by this instance.
 */
internal class ArrayAccessor(moduleName: String, itemType: ValueType) : ScriptClassImpl(
    ScriptMetaImpl(
        moduleName = moduleName,
        simpleName = "get",
        type = buildFunType(
            params = *arrayOf(
                "arr" to ArrTypeImpl(itemType),
                "index" to PrimType.NUM
            ),
            result = itemType,
            kind = FunKind.PURE
        ),
        docString = doc,
        paramDocs = paramDocs,
        resultDocString = resultDoc
    )
) {
    /**
     * These docs are shared by every instance, and the paramDocs keys are parameter positions: arr
     * is at 0 and index is at 1.
     */
    companion object {
        private const val doc = "Returns array item of `arr` at `index`."
        private val paramDocs = mapOf<Int, String>(
            0 to "an array",
            1 to "zero-based index"
        )
        private const val resultDoc = "array item"
    }

    override fun newInstance(ctx: ScriptInitContext): ScriptInstance {
        val scInitContext = ctx.init
        val arrayIni = ctx.getParamValueOrThrow(0)
        val indexIni = ctx.getParamValueOrThrow(1)

        val seriesOfArrays = scInitContext.toSeries(arrayIni)
        val indexSeries = scInitContext.toSeries(indexIni)

        // Each input's offset is stored relative to the output's. For example, with outOfs 2 and
        // an array series at offset 5, arrOfs is 3, and the computation later reads the array at
        // that relative offset.
        val outOfs = IniValues.findCommonOffset(ctx.isUnderRuntimeCondition, arrayIni, indexIni)
        val arrOfs = seriesOfArrays.offset - outOfs
        val indexOfs = indexSeries.offset - outOfs

        // The item type comes from the actual argument's array type; the cast assumes the argument
        // is an ArrTypeImpl, as the declared `arr` parameter requires.
        val outType = (arrayIni.type as ArrTypeImpl).itemType

        val out = scInitContext.createOffsetSeries(
            type = outType,
            offset = outOfs,
            r = ctx.callsiteRegion,
        )

        // These flows tie both inputs to the output using the same relative offsets that the
        // computation is given below.
        scInitContext.addOffsetFlow(seriesOfArrays, out, arrOfs)
        scInitContext.addOffsetFlow(indexSeries, out, indexOfs)

        // isNum is tested first, then isBool, then isStr; string items use the generic Array<*>
        // variant.
        val computation = when {
            outType.isNum -> ArrayAccessorComputation.ForNum()
            outType.isBool -> ArrayAccessorComputation.ForBool()
            outType.isStr -> ArrayAccessorComputation.ForAny()
            else ->
                throw scriptException("unsupported array item type: $outType", seriesOfArrays.region)
        }
        // All lateinit fields must be set before compute or fork runs, or accessing them throws
        // UninitializedPropertyAccessException.
        computation.seriesOfArrays = seriesOfArrays
        computation.seriesOfArraysOfs = arrOfs
        computation.indexSeries = indexSeries
        computation.indexOfs = indexOfs
        computation.outSeries = out

        return ScriptInstance(computation, out)
    }
}
