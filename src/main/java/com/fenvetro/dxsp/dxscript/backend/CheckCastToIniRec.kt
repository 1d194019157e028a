package com.fenvetro.dxsp.dxscript.backend

import com.fenvetro.dxsp.IniRec
import com.fenvetro.dxsp.MethodWriterWrapper
import org.objectweb.asm.Type

// Emits a checkcast of the value on the stack to IniRec and returns the resulting type.
class CheckCastToIniRec(private val wrapper: MethodWriterWrapper, private val onStack: Type) : () -> Type {
    /**
     * Emits bytecode only; nothing on the stack is inspected at runtime, the returned type
     * describes the stack after the cast.
     */
    override fun invoke(): Type {
        val castTo = Type.getType(IniRec::class.java)
        // A void stack slot means no value exists to cast, so emitting checkcast would produce
        // invalid bytecode.
        require(onStack != Type.VOID_TYPE)
        wrapper.genAdapter.checkCast(castTo)
        return castTo
    }
}
