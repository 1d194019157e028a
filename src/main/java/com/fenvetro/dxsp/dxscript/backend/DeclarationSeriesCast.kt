/*
 * Generates code that loads a method value and casts it to Series, giving the caller the Series
 * type that now sits on the operand stack.
 */
package com.fenvetro.dxsp.dxscript.backend

import com.fenvetro.dxsp.MethodValue
import com.fenvetro.dxsp.MethodWriterWrapper
import com.fenvetro.dxsp.Series
import com.fenvetro.dxsp.asmLoadValue
import org.objectweb.asm.Type

internal class DeclarationSeriesCast(
    private val wrapper: MethodWriterWrapper,
    private val value: MethodValue,
) : () -> Type {
    override fun invoke(): Type {
        val castTo = Type.getType(Series::class.java)
        val onStack = wrapper.asmLoadValue(value)
        // The load must report a non-void type; otherwise checkCast would act on whatever was
        // below it, so this fails first.
        require(onStack != Type.VOID_TYPE)
        wrapper.genAdapter.checkCast(castTo)
        return castTo
    }
}
