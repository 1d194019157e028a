/*
 * Emits a constructor body through the writer's ASM generator adapter: it loads this, calls the
 * super type's no-argument constructor and returns.
 */
package com.fenvetro.dxsp.compiler.jreflect

import com.fenvetro.dxsp.MethodValue
import com.fenvetro.dxsp.MethodWriterWrapper
import com.fenvetro.dxsp.asmLoadArgsBuildingTypeCsv
import org.objectweb.asm.commons.Method

// Constructor body: calls the no-argument super constructor, then returns.
internal object NoArgConstructorInvoker : (MethodWriterWrapper) -> Unit {

    override fun invoke(writer: MethodWriterWrapper) {
        val args = arrayOf<MethodValue>()
        with(writer.genAdapter) {
            // this must be on the stack first, as the receiver of the super constructor call.
            loadThis()
            val argDesc = writer.asmLoadArgsBuildingTypeCsv(args)
            invokeConstructor(writer.cww.superType, Method.getMethod("void <init>($argDesc)"))
        }
        writer.genAdapter.returnValue()
    }

}
