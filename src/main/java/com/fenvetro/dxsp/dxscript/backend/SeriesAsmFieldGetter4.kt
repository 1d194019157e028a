/*
 * Generates bytecode that reads the receiver's Series-typed field named fieldName. It returns the
 * Series type to describe the value left on the operand stack.
 */
package com.fenvetro.dxsp.dxscript.backend

import com.fenvetro.dxsp.MethodWriterWrapper
import com.fenvetro.dxsp.Series
import com.fenvetro.dxsp.asmLoadValue
import org.objectweb.asm.Type

class SeriesAsmFieldGetter4(
    private val wrapper: MethodWriterWrapper,
    private val fieldName: String
) : () -> Type {

    override fun invoke(): Type {
        val thisPusher = wrapper.asmThisPusher
        val seriesType = Type.getType(Series::class.java)
        with(wrapper.genAdapter) {
            // GETFIELD consumes the receiver reference and pushes the field's value.
            getField(wrapper.asmLoadValue(thisPusher), fieldName, seriesType)
        }
        return seriesType
    }

}
