package com.fenvetro.dxsp.compiler.jreflect

import com.fenvetro.dxsp.MethodValue
import com.fenvetro.dxsp.MethodWriterWrapper
import com.fenvetro.dxsp.asmLoadArgsBuildingTypeCsv
import com.fenvetro.dxsp.asmParam
import org.objectweb.asm.commons.Method

// Constructor body: passes the metaParamName and backingMethodParamName parameters to the super constructor, then returns.
internal class ParamPairConstructorInvoker(private val metaParamName: String, private val backingMethodParamName: String) :
    (MethodWriterWrapper) -> Unit {

    override fun invoke(writer: MethodWriterWrapper) {
        // Order matters: metaParamName, then backingMethodParamName, must match the super
        // constructor's parameter order.
        val args = arrayOf<MethodValue>(writer.asmParam(metaParamName), writer.asmParam(backingMethodParamName))
        with(writer.genAdapter) {
            loadThis()
            // The descriptor is built from the loaded values' types, so a super constructor with
            // other parameter types fails to resolve.
            val argDesc = writer.asmLoadArgsBuildingTypeCsv(args)
            invokeConstructor(writer.cww.superType, Method.getMethod("void <init>($argDesc)"))
        }
        writer.genAdapter.returnValue()
    }

}
