/*
 * Emits a push of a fixed string, then returns the ASM string type.
 */
package com.fenvetro.dxsp

import org.objectweb.asm.Type

class AsmPusherString(
        private val wrapper: MethodWriterWrapper,
        private val s: String
) : () -> Type {
    override fun invoke() = wrapper.genAdapter.push(s).let { STRING_ASM_TYPE }
}
