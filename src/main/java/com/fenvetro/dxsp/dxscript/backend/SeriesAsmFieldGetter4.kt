package com.fenvetro.dxsp.dxscript.backend

import com.fenvetro.dxsp.MethodValue
import com.fenvetro.dxsp.MethodWriterWrapper
import com.fenvetro.dxsp.Series
import com.fenvetro.dxsp.asmLoadValue
import kotlin.jvm.internal.Lambda
import org.objectweb.asm.Type

/**
 * Zero-arity function that emits a GETFIELD reading fieldName, typed Series, from the object
 * pushed by asmThisPusher, and returns Series as the stack type.
 */
class SeriesAsmFieldGetter4(
    private val asmFieldGetter: MethodWriterWrapper,
    private val fieldName: String
) : Lambda<Type>(0), Function0<Type> {

    override fun invoke(): Type {
        val arrayReferenceVal = asmFieldGetter.asmThisPusher as MethodValue
        // The descriptor must match the declared field type exactly, or the JVM throws
        // NoSuchFieldError.
        val seriesType = Type.getType(Series::class.java)
        with(asmFieldGetter.genAdapter) {
            getField(asmFieldGetter.asmLoadValue(arrayReferenceVal), fieldName, seriesType)
        }
        return seriesType
    }

}
