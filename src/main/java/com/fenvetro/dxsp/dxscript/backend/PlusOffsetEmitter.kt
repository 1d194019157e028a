/*
 * Generates bytecode that adds a fixed integer to a local offset variable and leaves the sum on
 * the operand stack. Invoking the emitter writes the instructions into the wrapper's method and
 * returns the type of the pushed result.
 */
package com.fenvetro.dxsp.dxscript.backend

import com.fenvetro.dxsp.GENERATOR_ADAPTER_MATH_OPS
import com.fenvetro.dxsp.MethodValue
import com.fenvetro.dxsp.MethodWriterWrapper
import com.fenvetro.dxsp.asmLoadValue
import com.fenvetro.dxsp.asmPusher
import org.objectweb.asm.Type
import org.objectweb.asm.commons.GeneratorAdapter

internal class PlusOffsetEmitter(
    val wrapper: MethodWriterWrapper,
    val inOffsetVar: MethodValue.Local,
    val constOfs: Int
) : () -> Type {

    // Emits inOffsetVar + constOfs
    override fun invoke(): Type {
        // The loaded local's type is reused as the operand type of the ADD.
        val lhs = wrapper.asmLoadValue(inOffsetVar)
        // Throws IllegalArgumentException if ADD is not an allowed math op.
        require(GeneratorAdapter.ADD in GENERATOR_ADAPTER_MATH_OPS) { "op is not in range" }
        wrapper.asmLoadValue(wrapper.asmPusher(constOfs))

        // With 5 in the local and constOfs 3, 8 is left on the stack.
        wrapper.genAdapter.math(GeneratorAdapter.ADD, lhs)
        return lhs
    }
}
