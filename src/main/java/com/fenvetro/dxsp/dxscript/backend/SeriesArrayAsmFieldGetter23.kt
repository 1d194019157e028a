/*
 * Generates bytecode that reads a Series array field named fieldName from the receiver. It returns
 * the array type so the caller can track what sits on the operand stack.
 */
package com.fenvetro.dxsp.dxscript.backend

import com.fenvetro.dxsp.MethodWriterWrapper
import com.fenvetro.dxsp.Series
import com.fenvetro.dxsp.asmLoadValue
import org.objectweb.asm.Type

class SeriesArrayAsmFieldGetter23(
    private val wrapper: MethodWriterWrapper,
    private val fieldName: String
) : () -> Type {

    override fun invoke(): Type {
        val thisPusher = wrapper.asmThisPusher
        val seriesArrayType = Type.getType(Array<Series>::class.java)
        with(wrapper.genAdapter) {
            // GETFIELD pops the receiver reference and pushes the array reference in its place.
            getField(wrapper.asmLoadValue(thisPusher), fieldName, seriesArrayType)
        }
        return seriesArrayType
    }

}
