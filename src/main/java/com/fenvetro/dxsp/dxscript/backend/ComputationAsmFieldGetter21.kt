/*
 * Generates bytecode that reads the Computation-typed field named fieldName from the receiver. It
 * returns that type so the caller knows what value the sequence leaves on the operand stack.
 */
package com.fenvetro.dxsp.dxscript.backend

import com.fenvetro.dxsp.MethodWriterWrapper
import com.fenvetro.dxsp.asmLoadValue
import com.fenvetro.dxsp.ji.Computation
import org.objectweb.asm.Type

class ComputationAsmFieldGetter21(
    private val wrapper: MethodWriterWrapper,
    private val fieldName: String
) : () -> Type {

    override fun invoke(): Type {
        // The receiver is loaded first so GETFIELD finds it on the operand stack.
        val thisPusher = wrapper.asmThisPusher
        val computationType = Type.getType(Computation::class.java)
        with(wrapper.genAdapter) {
            // The Type that asmLoadValue returns is used as the field's owner.
            getField(wrapper.asmLoadValue(thisPusher), fieldName, computationType)
        }
        return computationType
    }

}
