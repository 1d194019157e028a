/*
 * Builds code that, when invoked, leaves the named Series field of the current object on the
 * operand stack and reports the type that was pushed.
 */
package com.fenvetro.dxsp.dxscript.backend

import com.fenvetro.dxsp.MethodWriterWrapper
import com.fenvetro.dxsp.Series
import com.fenvetro.dxsp.asmLoadValue
import org.objectweb.asm.Type

internal class SpecialSeriesFieldGetter9(
    private val wrapper: MethodWriterWrapper,
    private val fieldName: String
) : () -> Type {
    // Pushes `this` and reads the named Series field from it.
    override operator fun invoke(): Type {
        val fieldHolder = wrapper.asmLoadValue(wrapper.asmThisPusher)
        val type = Type.getType(Series::class.java)
        // The owner type passed here is the one asmLoadValue reports for `this`, and the call then
        // returns Series so callers know what the stack top holds.
        wrapper.genAdapter.getField(fieldHolder, fieldName, type)
        return type
    }
}
