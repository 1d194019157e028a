/*
 * When invoked, emits code that pushes the value and casts it to IniConst, then returns IniConst
 * as the type now on the stack.
 */
package com.fenvetro.dxsp.dxscript.backend

import com.fenvetro.dxsp.IniConst
import com.fenvetro.dxsp.MethodValue
import com.fenvetro.dxsp.MethodWriterWrapper
import com.fenvetro.dxsp.asmLoadValue
import org.objectweb.asm.Type

class CheckCastIniConst(
    private val wrapper: MethodWriterWrapper,
    private val value: MethodValue
) : () -> Type {
    override operator fun invoke(): Type {
        val castTo = Type.getType(IniConst::class.java)
        // The value must be loaded before the cast; a void load pushes nothing, so require throws
        // IllegalArgumentException.
        require(wrapper.asmLoadValue(value) != Type.VOID_TYPE)
        wrapper.genAdapter.checkCast(castTo)

        return castTo
    }
}
