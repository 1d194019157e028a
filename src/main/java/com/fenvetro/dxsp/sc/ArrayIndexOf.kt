/*
 * Defines the pure script function `indexOf`, which takes an array and an item and returns the
 * item's index as a number. `newInstance` turns both arguments into series and creates a numeric
 * output series at an offset common to both inputs. It then registers offset flows from each input
 * to that output. Finally it picks an `ArrayIndexOfComputation` variant by item type and fills in
 * that variant's fields before returning it with the output.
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
 * Get index of item in the array.
 */
internal class ArrayIndexOf(
    moduleName: String,
    itemType: ValueType
) : ScriptClassImpl(
    ScriptMetaImpl(
        moduleName = moduleName,
        simpleName = "indexOf",
        type = buildFunType(
            "arr" to ArrTypeImpl(itemType),
            "item" to itemType,
            result = PrimType.NUM,
            kind = FunKind.PURE
        ),
        docString = doc,
        paramDocs = paramDocs,
        resultDocString = resultDoc
    )
) {
    override fun newInstance(ctx: ScriptInitContext): ScriptInstance = with(ctx) {
        val arrIni = getParamValueOrThrow(0)
        val itemIni = getParamValueOrThrow(1)
        val arr = init.toSeries(arrIni)
        val item = init.toSeries(itemIni)
        // The output sits at the common offset and each input is read relative to it; for example,
        // an array series at offset 3 with a common offset of 1 gives arrOfs 2.
        val outOfs = IniValues.findCommonOffset(isUnderRuntimeCondition, arrIni, itemIni)
        val arrOfs = arr.offset - outOfs
        val itemOfs = item.offset - outOfs
        val out = init.createOffsetSeriesOfNum(outOfs, callsiteRegion)
        init.addOffsetFlow(arr, out, arrOfs)
        init.addOffsetFlow(item, out, itemOfs)
        // The item type comes from the actual argument's array type, not from the constructor's
        // itemType, and the cast expects the first argument to carry an `ArrTypeImpl`.
        val itemType = (arrIni.type as ArrTypeImpl).itemType
        val cmp = when {
            itemType.isNum -> ArrayIndexOfComputation.ForNum()
            itemType.isBool -> ArrayIndexOfComputation.ForBool()
            // Strings use the generic variant, which compares with `equals`.
            itemType.isStr -> ArrayIndexOfComputation.ForAny()
            else -> throw scriptException("unsupported array item type: $itemType", arr.region)
        }
        // These fields are lateinit, so all of them must be set before the computation runs or is
        // forked.
        cmp.seriesOfArrays = arr
        cmp.seriesOfArraysOfs = arrOfs
        cmp.itemSeries = item
        cmp.itemSeriesOfs = itemOfs
        cmp.outSeries = out
        ScriptInstance(cmp, out)
    }
    
    companion object {
        private const val doc = "Finds an index of a value in the array."
        private val paramDocs = mapOf(
            0 to "an array",
            1 to "an item to search for"
        )
        private const val resultDoc = "item index or `-1` if not found"
    }
}
