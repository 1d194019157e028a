/*
 * When invoked, emits code that pushes the value and casts it to Series, then returns Series as
 * the type now on the stack.
 */
package com.fenvetro.dxsp.dxscript.backend

import com.fenvetro.dxsp.MethodValue
import com.fenvetro.dxsp.MethodWriterWrapper
import com.fenvetro.dxsp.Series
import com.fenvetro.dxsp.asmLoadValue
import org.objectweb.asm.Type

class CheckCastSeries(
    private val wrapper: MethodWriterWrapper,
    private val value: MethodValue
): () -> Type {
    override operator fun invoke(): Type {
        val castTo = Type.getType(Series::class.java)
        // The load must run first and must not be void, otherwise require throws
        // IllegalArgumentException.
        require(wrapper.asmLoadValue(value) != Type.VOID_TYPE)
        wrapper.genAdapter.checkCast(castTo)

        return castTo
    }
}
