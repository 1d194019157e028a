package com.fenvetro.dxsp.dxscript.backend

import com.fenvetro.dxsp.MethodWriterWrapper
import com.fenvetro.dxsp.asmLoadValue
import org.objectweb.asm.Type

/**
 * Emits bytecode that pushes a field of "this" onto the stack and returns the field type for the
 * caller.
 */
private class FieldGetterLambda(
        private val wrapper: MethodWriterWrapper,
        private val fieldName: String,
        private val fieldType: Type) : () -> Type {
        override fun invoke(): Type {
            // loads "this" and reads the field from the type it was loaded as
            val fieldHolder = wrapper.asmLoadValue(wrapper.asmThisPusher)
            // Needs the owner type returned by asmLoadValue and "this" already on the stack.
            wrapper.genAdapter.getField(fieldHolder, fieldName, fieldType)
            return fieldType
        }
}
