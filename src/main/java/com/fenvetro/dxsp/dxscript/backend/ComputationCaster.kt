/*
 * Emits bytecode that loads a method value and casts it to Computation, returning that type to the
 * caller.
 */
package com.fenvetro.dxsp.dxscript.backend

import com.fenvetro.dxsp.MethodValue
import com.fenvetro.dxsp.MethodWriterWrapper
import com.fenvetro.dxsp.asmLoadValue
import com.fenvetro.dxsp.ji.Computation
import org.objectweb.asm.Type

class ComputationCaster(
    private val wrapper: MethodWriterWrapper,
    private val value: MethodValue
    ) : () -> Type {

    override operator fun invoke(): Type {
        val loaded = wrapper.asmLoadValue(value)
        val typedValueType = Type.getType(Computation::class.java)
        // A void load result leaves nothing to cast, so generation stops here.
        require(loaded != Type.VOID_TYPE)
        wrapper.genAdapter.checkCast(typedValueType)
        return typedValueType
    }
}
