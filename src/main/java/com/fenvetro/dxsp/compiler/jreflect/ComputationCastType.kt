/*
 * Produces a Type callback that emits bytecode treating a method value as a Computation and
 * returns that type.
 */
package com.fenvetro.dxsp.compiler.jreflect

import com.fenvetro.dxsp.MethodValue
import com.fenvetro.dxsp.MethodWriterWrapper
import com.fenvetro.dxsp.asmLoadValue
import com.fenvetro.dxsp.ji.Computation
import org.objectweb.asm.Type

// Loads the value onto the stack and casts it to Computation.
class ComputationCastType(
    val wrapper: MethodWriterWrapper,
    val value: MethodValue
) : () -> Type {
    override fun invoke(): Type {
        val computationType = Type.getType(Computation::class.java)
        // The load sits inside require, so removing the check would also drop the load; a void
        // value leaves nothing to cast and throws IllegalArgumentException.
        require(wrapper.asmLoadValue(value) != Type.VOID_TYPE)
        // The checkcast is only verified at run time, where a value that is not a Computation
        // raises ClassCastException.
        wrapper.genAdapter.checkCast(computationType)
        return computationType
    }
}
