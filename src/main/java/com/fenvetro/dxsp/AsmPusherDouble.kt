/*
 * Emits a push of a fixed double, then returns the ASM double type.
 */
package com.fenvetro.dxsp

import org.objectweb.asm.Type

class AsmPusherDouble(
        private val wrapper: MethodWriterWrapper,
        private val d: Double
) : () -> Type {
    override fun invoke() = wrapper.genAdapter.push(d).let { Type.DOUBLE_TYPE }
}
