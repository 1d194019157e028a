/*
 * Emits only a checkcast; the operand must already be on the stack, with its type given as
 * onStack.
 */
package com.fenvetro.dxsp.dxscript.backend

import com.fenvetro.dxsp.IniConst
import com.fenvetro.dxsp.MethodWriterWrapper
import org.objectweb.asm.Type

// Casts the value already on the stack to IniConst.
class IniConstCastForDouble(
    private val wrapper: MethodWriterWrapper,
    private val onStack: Type) : () -> Type {
    override fun invoke(): Type {
        val castTo = Type.getType(IniConst::class.java)
        // For VOID nothing was pushed, so require throws IllegalArgumentException before the cast
        // is written.
        require(onStack != Type.VOID_TYPE)
        wrapper.genAdapter.checkCast(castTo)
        return castTo
    }
}
