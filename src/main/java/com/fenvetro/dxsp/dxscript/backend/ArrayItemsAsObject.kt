/*
 * Emits bytecode that builds an array from the given item pushers and leaves it on the operand
 * stack cast to Object, then returns the Object type so the caller knows what the stack now holds.
 */
package com.fenvetro.dxsp.dxscript.backend

import com.fenvetro.dxsp.MethodWriterWrapper
import com.fenvetro.dxsp.asmArr
import com.fenvetro.dxsp.type.ValueType
import org.objectweb.asm.Type

internal class ArrayItemsAsObject(
        private val wrapper: MethodWriterWrapper,
        private val arrItemValPushers: List<*>,
        private val arrItemType: ValueType,
        private val seriesAndOfsVarNames: List<*>,
        private val primIntAsmType: Type,
        private val arrItemAsmType: Type,
        private val outFieldName: String
) : () -> Type {

    override fun invoke(): Type {
        val castTo = Type.getType(Any::class.java)
        val onStack = wrapper.asmArr(arrItemAsmType, arrItemValPushers)
        // Stops before the cast is emitted if the array helper reported pushing nothing.
        require(onStack != Type.VOID_TYPE)
        wrapper.genAdapter.checkCast(castTo)
        return castTo
    }

}
