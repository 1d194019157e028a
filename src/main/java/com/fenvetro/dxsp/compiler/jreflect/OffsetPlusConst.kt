/*
 * Generates bytecode that adds constOfs to the int offset local; the ADD is typed by the local's
 * Type, which is also returned as the type of the sum.
 */
package com.fenvetro.dxsp.compiler.jreflect

import com.fenvetro.dxsp.GENERATOR_ADAPTER_MATH_OPS
import com.fenvetro.dxsp.MethodValue
import com.fenvetro.dxsp.MethodWriterWrapper
import com.fenvetro.dxsp.asmLoadValue
import com.fenvetro.dxsp.asmPusher
import org.objectweb.asm.Type
import org.objectweb.asm.commons.GeneratorAdapter

internal class OffsetPlusConst(
    private val wrapper: MethodWriterWrapper,
    private val inOffsetVar: MethodValue.Local,
    private val constOfs: Int,
) : () -> Type {
    // Emits inOffsetVar + constOfs
    override fun invoke(): Type {
        val right = wrapper.asmPusher(constOfs)
        val left = asmLoadValue(wrapper, inOffsetVar)
        require(GeneratorAdapter.ADD in GENERATOR_ADAPTER_MATH_OPS) { "op is not in range" }
        // The constant is loaded after the local, so ADD combines the two top stack values; for
        // example, a local holding 5 and constOfs 3 leave 8.
        asmLoadValue(wrapper, right)
        wrapper.genAdapter.math(GeneratorAdapter.ADD, left)
        return left
    }
}
