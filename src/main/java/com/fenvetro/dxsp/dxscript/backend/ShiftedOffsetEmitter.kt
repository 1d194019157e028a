/*
 * Generates bytecode that adds a pushed shift to a local offset and then subtracts one, leaving
 * the value on the operand stack. The local's type is used for both math ops and is returned to
 * the caller.
 */
package com.fenvetro.dxsp.dxscript.backend

import com.fenvetro.dxsp.GENERATOR_ADAPTER_MATH_OPS
import com.fenvetro.dxsp.MethodValue
import com.fenvetro.dxsp.MethodWriterWrapper
import com.fenvetro.dxsp.asmLoadValue
import com.fenvetro.dxsp.asmPusher
import org.objectweb.asm.Type
import org.objectweb.asm.commons.GeneratorAdapter

internal class ShiftedOffsetEmitter(
    val wrapper: MethodWriterWrapper,
    val inOffsetVar: MethodValue.Local,
    val inShift: MethodValue.Pusher
) : () -> Type {
    // Emits inOffsetVar + inShift - 1
    override fun invoke(): Type {
        val offsetType = wrapper.asmLoadValue(inOffsetVar)
        require(GeneratorAdapter.ADD in GENERATOR_ADAPTER_MATH_OPS) { "op is not in range" }
        wrapper.asmLoadValue(inShift)

        // The stack now holds offset + shift, for example 10 + 4 = 14.
        wrapper.genAdapter.math(GeneratorAdapter.ADD, offsetType)

        val one = wrapper.asmPusher(1)
        require(GeneratorAdapter.SUB in GENERATOR_ADAPTER_MATH_OPS) { "op is not in range" }
        // The 1 must be pushed after the sum so that SUB computes sum - 1 and not 1 - sum.
        wrapper.asmLoadValue(one)

        // Continuing the example, 14 - 1 leaves 13 on the stack.
        wrapper.genAdapter.math(GeneratorAdapter.SUB, offsetType)
        return offsetType
    }
}
