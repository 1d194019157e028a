/*
 * Generates bytecode for the offset local plus the shift value minus one; the local's Type types
 * both math operations and is returned as the result type.
 */
package com.fenvetro.dxsp.compiler.jreflect

import com.fenvetro.dxsp.GENERATOR_ADAPTER_MATH_OPS
import com.fenvetro.dxsp.MethodValue
import com.fenvetro.dxsp.MethodWriterWrapper
import com.fenvetro.dxsp.asmLoadValue
import com.fenvetro.dxsp.asmPusher
import org.objectweb.asm.Type
import org.objectweb.asm.commons.GeneratorAdapter

internal class ShiftedOffsetMinusOne(
    private val wrapper: MethodWriterWrapper,
    private val inOffsetVar: MethodValue.Local,
    private val inShift: MethodValue.Pusher,
) : () -> Type {
    // Emits inOffsetVar + inShift - 1
    override fun invoke(): Type {
        val offsetType = asmLoadValue(wrapper, inOffsetVar)
        require(GeneratorAdapter.ADD in GENERATOR_ADAPTER_MATH_OPS) { "op is not in range" }
        asmLoadValue(wrapper, inShift)
        // Adding before the 1 is pushed leaves only the sum beneath it, so SUB computes the sum
        // minus one; for example, offset 10 and shift 3 give 13, then 12.
        wrapper.genAdapter.math(GeneratorAdapter.ADD, offsetType)
        val one = wrapper.asmPusher(1)
        require(GeneratorAdapter.SUB in GENERATOR_ADAPTER_MATH_OPS) { "op is not in range" }
        asmLoadValue(wrapper, one)
        // SUB pops the pushed 1 and subtracts it from the sum, leaving the result typed as
        // offsetType.
        wrapper.genAdapter.math(GeneratorAdapter.SUB, offsetType)
        return offsetType
    }
}
