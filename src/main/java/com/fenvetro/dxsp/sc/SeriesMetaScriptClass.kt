/*
 * Registers a pure script function named meta that takes one series of the given type and returns
 * a record describing it. When an instance is created, constness, offset, type name and region
 * text are read once and stored as constant fields. Buffer size, initTicks and prefetch are
 * instead held in three numeric series that SeriesMetaComputation rewrites on each compute. The
 * record's field names and types come from the shared OUT_TYPE, and newInstance adds one value for
 * each of its seven names.
 */
package com.fenvetro.dxsp.sc

import com.fenvetro.dxsp.IniConst
import com.fenvetro.dxsp.IniRec
import com.fenvetro.dxsp.ScriptClassImpl
import com.fenvetro.dxsp.ScriptInitContext
import com.fenvetro.dxsp.ScriptInstance
import com.fenvetro.dxsp.ScriptMetaImpl
import com.fenvetro.dxsp.type.FunKind
import com.fenvetro.dxsp.type.FunTypeImpl
import com.fenvetro.dxsp.type.PrimType
import com.fenvetro.dxsp.type.RecTypeImpl
import com.fenvetro.dxsp.type.ValueType

internal class SeriesMetaScriptClass(moduleName: String, type: ValueType): ScriptClassImpl(
    ScriptMetaImpl(
        moduleName,
        "meta",
        FunTypeImpl.Builder(FunKind.PURE)
            .addParam(type, name = "series")
            .andResult(OUT_TYPE),
        docString = doc,
        paramDocs = paramDocs,
        resultDocString = resultDoc,
    )
) {
    override fun newInstance(ctx: ScriptInitContext): ScriptInstance {
        @Suppress("NAME_SHADOWING") val init = ctx.init
        val r = ctx.callsiteRegion
        val seriesIni = ctx.getParamValueOrThrow(0)
        val series = init.toSeries(seriesIni)

        // These two values are captured once here, unlike the three series below, which the
        // computation rewrites on every compute.
        val isConstIni = IniConst.ofBoolean(series.isConst, r)
        val offsetIni = IniConst.ofDouble(series.offset.toDouble(), r)
        // These NUM series get their current values from SeriesMetaComputation, which reads
        // series.size, initTicks and prefetch.
        val bufferSizeSeries = init.createSeries(PrimType.NUM, r)
        val initTicksSeries = init.createSeries(PrimType.NUM, r)
        val prefetchSeries = init.createSeries(PrimType.NUM, r)
        val typeStrIni = IniConst(series.type.typeName, PrimType.STR, r)
        val regionStrIni = IniConst(series.region.toString(), PrimType.STR, r)

        val cmp = SeriesMetaComputation(
            series,
            bufferSizeSeries,
            initTicksSeries,
            prefetchSeries,
        )
        // Fields are added by name in the same order that OUT_TYPE declares them, mixing fixed
        // constants with series so one record can hold both kinds of value.
        val out = IniRec.Builder(OUT_TYPE, r)
            .addField(OUT_IS_CONST, isConstIni)
            .addField(OUT_OFFSET, offsetIni)
            .addField(OUT_PREFETCH, prefetchSeries)
            .addField(OUT_BUFFER_SIZE, bufferSizeSeries)
            .addField(OUT_INIT_TICKS, initTicksSeries)
            .addField(OUT_TYPE_STR, typeStrIni)
            .addField(OUT_REGION_STR, regionStrIni)
            .build()
        // The computation and the record share the same three series objects, so whatever compute
        // writes is what those record fields hold.
        return ScriptInstance(cmp, out)
    }

    companion object {
        private const val doc = "Provides meta-data of `series`."

        private val paramDocs = mapOf(
            0 to "series",
        )
        private const val resultDoc = "meta-data of the series"
        
        private const val OUT_IS_CONST = "isConst"
        private const val OUT_OFFSET = "offset"
        private const val OUT_PREFETCH = "prefetch"
        private const val OUT_BUFFER_SIZE = "bufferSize"
        private const val OUT_INIT_TICKS = "initTicks"
        private const val OUT_TYPE_STR = "typeString"
        private const val OUT_REGION_STR = "regionString"
        /**
         * This record type is used both in the constructor's function signature and by every
         * instance, and its field names match the OUT_ constants used in newInstance.
         */
        private val OUT_TYPE = RecTypeImpl.Builder()
            .addField(PrimType.BOOL, name = OUT_IS_CONST)
            .addField(PrimType.NUM, name = OUT_OFFSET)
            .addField(PrimType.NUM, name = OUT_PREFETCH)
            .addField(PrimType.NUM, name = OUT_BUFFER_SIZE)
            .addField(PrimType.NUM, name = OUT_INIT_TICKS)
            .addField(PrimType.STR, name = OUT_TYPE_STR)
            .addField(PrimType.STR, name = OUT_REGION_STR)
            .build()
    }
}
