/*
 * Emits a push of a fixed type as a class literal, returning Class's ASM type.
 */
package com.fenvetro.dxsp

import org.objectweb.asm.Type

class AsmPusherType(
        private val wrapper: MethodWriterWrapper,
        private val t: Type
) : () -> Type {
    override fun invoke() = wrapper.genAdapter.push(t).let { Type.getType(Class::class.java) }
}
