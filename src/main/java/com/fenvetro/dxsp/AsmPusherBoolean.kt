/*
 * Emits a push of a fixed boolean, then returns the ASM boolean type.
 */
package com.fenvetro.dxsp

import org.objectweb.asm.Type

class AsmPusherBoolean(
        private val wrapper: MethodWriterWrapper,
        private val b: Boolean
) : () -> Type {
    override fun invoke(): Type = wrapper.genAdapter.push(b).let { Type.BOOLEAN_TYPE }
}
