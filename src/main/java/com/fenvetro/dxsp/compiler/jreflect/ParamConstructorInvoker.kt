/*
 * Emits a constructor body that loads this, forwards the constructor parameter named by paramName
 * to the super type's constructor, and returns.
 */
package com.fenvetro.dxsp.compiler.jreflect

import com.fenvetro.dxsp.MethodValue
import com.fenvetro.dxsp.MethodWriterWrapper
import com.fenvetro.dxsp.asmLoadArgsBuildingTypeCsv
import com.fenvetro.dxsp.asmParam
import org.objectweb.asm.commons.Method

// Constructor body: passes the paramName parameter to the super constructor, then returns.
internal class ParamConstructorInvoker(private val paramName: String) : (MethodWriterWrapper) -> Unit {

    override fun invoke(writer: MethodWriterWrapper) {
        val args = arrayOf<MethodValue>(writer.asmParam(paramName))
        with(writer.genAdapter) {
            loadThis()
            val argDesc = writer.asmLoadArgsBuildingTypeCsv(args)
            // The super constructor is looked up by a signature with one parameter type, so the
            // super type needs a constructor with exactly that signature.
            invokeConstructor(writer.cww.superType, Method.getMethod("void <init>($argDesc)"))
        }
        writer.genAdapter.returnValue()
    }

}
