/*
 * Emits bytecode that loads a method value and then casts the value to Series, returning the
 * Series type for the caller's stack bookkeeping.
 */
package com.fenvetro.dxsp.dxscript.backend

import com.fenvetro.dxsp.MethodValue
import com.fenvetro.dxsp.MethodWriterWrapper
import com.fenvetro.dxsp.Series
import com.fenvetro.dxsp.asmLoadValue
import org.objectweb.asm.Type

private class AssignmentSeriesCast(
    private val wrapper: MethodWriterWrapper,
    private val value: MethodValue,
) : () -> Type {
    override fun invoke(): Type {
        val castTo = Type.getType(Series::class.java)
        val onStack = wrapper.asmLoadValue(value)
        // A void result means nothing is on the stack to cast, so this throws
        // IllegalArgumentException before any checkcast is written.
        require(onStack != Type.VOID_TYPE)
        wrapper.genAdapter.checkCast(castTo)
        return castTo
    }
}
