/*
 * Emits bytecode that pushes a fixed string constant and reports the String type as the new stack
 * top.
 */
package com.fenvetro.dxsp.dxscript.backend

import com.fenvetro.dxsp.MethodWriterWrapper
import com.fenvetro.dxsp.STRING_ASM_TYPE
import org.objectweb.asm.Type

class StringPusher(private val wrapper: MethodWriterWrapper, private val s: String) : () -> Type {
    override fun invoke(): Type {
        wrapper.genAdapter.push(s)
        return STRING_ASM_TYPE
    }
}
