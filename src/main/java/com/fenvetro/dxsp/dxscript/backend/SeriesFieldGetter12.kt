/*
 * When invoked, emits code that reads the named field, typed as Series, from the object
 * asmThisPusher loads, then returns Series as the stack-top type.
 */
package com.fenvetro.dxsp.dxscript.backend

import com.fenvetro.dxsp.MethodWriterWrapper
import com.fenvetro.dxsp.Series
import com.fenvetro.dxsp.asmLoadValue
import org.objectweb.asm.Type

class SeriesFieldGetter12(
    private val wrapper: MethodWriterWrapper,
    private val fieldName: String
): () -> Type {
     override operator fun invoke(): Type {
        val thiz = wrapper.asmThisPusher
        val fieldType = Type.getType(Series::class.java)
        // The object loaded here is what getField consumes, and its returned type names the
        // field's owner class.
        val fieldHolder = wrapper.asmLoadValue(thiz)
        wrapper.genAdapter.getField(fieldHolder, fieldName, fieldType)

        return fieldType
    }
}
