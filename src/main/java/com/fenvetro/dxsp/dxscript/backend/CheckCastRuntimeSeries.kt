/*
 * When invoked, emits code that pushes the value and casts it to RuntimeSeries, then returns
 * RuntimeSeries as the type now on the stack.
 */
package com.fenvetro.dxsp.dxscript.backend

import com.fenvetro.dxsp.MethodValue
import com.fenvetro.dxsp.MethodWriterWrapper
import com.fenvetro.dxsp.asmLoadValue
import com.fenvetro.dxsp.ji.RuntimeSeries
import org.objectweb.asm.Type

class CheckCastRuntimeSeries(
    private val wrapper: MethodWriterWrapper,
    private val value: MethodValue
): () -> Type {
    override operator fun invoke(): Type {
        val castTo = Type.getType(RuntimeSeries::class.java)
        // The load must push something for the cast to act on; a void result makes require throw
        // IllegalArgumentException.
        require(wrapper.asmLoadValue(value) != Type.VOID_TYPE)
        wrapper.genAdapter.checkCast(castTo)

        return castTo
    }
}
