/*
 * Emits a push of a fixed int, then returns the ASM int type.
 */
package com.fenvetro.dxsp

import org.objectweb.asm.Type

class AsmPusherInt(
        private val wrapper: MethodWriterWrapper,
        private val i: Int
) : () -> Type {
    override fun invoke() = wrapper.genAdapter.push(i).let { Type.INT_TYPE }
}
