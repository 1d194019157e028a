/*
 * Emits bytecode that loads a method value and casts it to ValueType, then returns ValueType as
 * the type now on the stack.
 */
package com.fenvetro.dxsp.dxscript.backend

import com.fenvetro.dxsp.MethodValue
import com.fenvetro.dxsp.MethodWriterWrapper
import com.fenvetro.dxsp.asmLoadValue
import com.fenvetro.dxsp.type.ValueType
import org.objectweb.asm.Type

internal class LoadValueAsValueType(
        private val wrapper: MethodWriterWrapper,
        private val value: MethodValue
) : () -> Type {

    override fun invoke(): Type {
        val castTo = Type.getType(ValueType::class.java)
        val onStack = wrapper.asmLoadValue(value)
        // Loading must have pushed a value, because a cast has nothing to act on after a void
        // result.
        require(onStack != Type.VOID_TYPE)
        wrapper.genAdapter.checkCast(castTo)
        return castTo
    }

}
