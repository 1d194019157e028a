package com.fenvetro.dxsp.dxscript.backend

import com.fenvetro.dxsp.MethodValue
import com.fenvetro.dxsp.MethodWriterWrapper
import com.fenvetro.dxsp.Series
import com.fenvetro.dxsp.asmLoadValue
import org.objectweb.asm.Type

internal class SeriesFieldGetter15(
    private val asmFieldGetter: MethodWriterWrapper,
    private val fieldName: String,
) : () -> Type {
    override fun invoke(): Type {
        // The cast throws ClassCastException unless asmThisPusher is a MethodValue. The load below
        // must come before getField, which reads the field from whatever the load emitted.
        val consumer = asmFieldGetter.asmThisPusher as MethodValue
        val asmSeriesType = Type.getType(Series::class.java)
        val genAdapter = asmFieldGetter.genAdapter
        val value = asmFieldGetter.asmLoadValue(consumer)
        genAdapter.getField(value, fieldName, asmSeriesType)
        // Returned so the caller knows the field value now produced is typed as Series.
        return asmSeriesType
    }
}
