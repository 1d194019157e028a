/*
 * Pushes a method value itself, then narrows it to ValueType.
 */
package com.fenvetro.dxsp.dxscript.backend

import com.fenvetro.dxsp.MethodValue
import com.fenvetro.dxsp.MethodWriterWrapper
import com.fenvetro.dxsp.asmLoadValue
import com.fenvetro.dxsp.type.ValueType
import org.objectweb.asm.Type

// Loads the value onto the stack and casts it to ValueType.
class ValueTypeCheckCast(
    private val wrapper: MethodWriterWrapper,
    private val value: MethodValue) : () -> Type {
    override fun invoke(): Type {
        val castTo = Type.getType(ValueType::class.java)
        // asmLoadValue returns the type it pushed, which is checked before the cast.
        val onStack = wrapper.asmLoadValue(value)
        // VOID means nothing was pushed, so require fails before checkcast.
        require(onStack != Type.VOID_TYPE)
        wrapper.genAdapter.checkCast(castTo)
        return castTo
    }
}
