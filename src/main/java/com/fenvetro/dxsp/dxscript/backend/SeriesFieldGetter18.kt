package com.fenvetro.dxsp.dxscript.backend

import com.fenvetro.dxsp.MethodWriterWrapper
import com.fenvetro.dxsp.Series
import com.fenvetro.dxsp.asmLoadValue
import org.objectweb.asm.Type

internal class SeriesFieldGetter18(
    private val wrapper: MethodWriterWrapper,
    private val fieldName: String,
) : () -> Type {
    override fun invoke(): Type {
        // The load below must come before getField, which reads the field from whatever the load
        // emitted.
        val thisPusher = wrapper.asmThisPusher
        val asmSeriesType = Type.getType(Series::class.java)
        val genAdapter = wrapper.genAdapter
        val fieldHolder = wrapper.asmLoadValue(thisPusher)
        genAdapter.getField(fieldHolder, fieldName, asmSeriesType)
        // Returned so the caller knows the field value now produced is typed as Series.
        return asmSeriesType
    }
}
