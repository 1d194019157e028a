package com.fenvetro.dxsp.dxscript.backend

import com.fenvetro.dxsp.MethodValue
import com.fenvetro.dxsp.MethodWriterWrapper
import com.fenvetro.dxsp.Series
import com.fenvetro.dxsp.asmLoadValue
import kotlin.jvm.internal.Lambda
import org.objectweb.asm.Type

/**
 * Zero-arity function that emits a GETFIELD reading fieldName as a Series array from the object
 * pushed by asmThisPusher, returning the array type for the caller.
 */
class SeriesArrayAsmFieldGetter23(
    private val asmFieldGetter: MethodWriterWrapper,
    private val fieldName: String
) : Lambda<Type>(0), Function0<Type> {

    override fun invoke(): Type {
        val arrayReferenceVal = asmFieldGetter.asmThisPusher as MethodValue
        // The descriptor must match the declared field type exactly, or the JVM fails field
        // resolution with NoSuchFieldError.
        val seriesArrayType = Type.getType(Array<Series>::class.java)
        with(asmFieldGetter.genAdapter) {
            getField(asmFieldGetter.asmLoadValue(arrayReferenceVal), fieldName, seriesArrayType)
        }
        return seriesArrayType
    }

}
