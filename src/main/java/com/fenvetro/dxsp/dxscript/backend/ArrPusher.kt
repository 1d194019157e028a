package com.fenvetro.dxsp.dxscript.backend

import com.fenvetro.dxsp.MethodWriterWrapper
import com.fenvetro.dxsp.asmArr
import com.fenvetro.dxsp.asmType
import org.objectweb.asm.Type

// Builds the array from the item pushers and leaves it on the stack as Object.
internal class ArrPusher(
    private val writer: MethodWriterWrapper,
    private val arrItemAsmType: Type,
    private val itemPushers: List<() -> Type>,
) : () -> Type {
    /**
     * Every array is typed as Object on the stack, whatever its item type, so callers must not
     * rely on the array type.
     */
    override fun invoke(): Type {
        val arrAsmType = writer.asmArr(arrItemAsmType, itemPushers)
        with(writer) {
            val asmType = Any::class.java.asmType
            // Checked so that an item-less void result never reaches the cast.
            require(arrAsmType != Type.VOID_TYPE)
            genAdapter.checkCast(asmType)
            return asmType
        }
    }
}
