package com.fenvetro.dxsp.compiler.jreflect

import com.fenvetro.dxsp.MethodWriterWrapper
import com.fenvetro.dxsp.asmFieldGet
import com.fenvetro.dxsp.asmFieldSet
import com.fenvetro.dxsp.asmInterfaceInvoke
import com.fenvetro.dxsp.asmNew
import com.fenvetro.dxsp.asmParam
import com.fenvetro.dxsp.asmReturnValue
import com.fenvetro.dxsp.asmVar

// fork(ctx): creates a new instance of this computation with forked params and out series and returns it
internal class ForkableComputationMethodWriter(private val classWriter: ForkableComputationClassWriter) : (MethodWriterWrapper) -> Unit {
    override fun invoke(asmOverride: MethodWriterWrapper) {
        with(asmOverride) {
            val ctxParam = asmParam("ctx")
            // The fork is built with the type's no-arg constructor; only the fields set below are
            // filled in.
            val forkedVar = asmVar("forked") { asmNew(thisType) }
            // inject the fun ctx taken from the fork ctx if needed
            if (classWriter.meta.injectCtx) {
                asmFieldSet(forkedVar, classWriter.funCtxFieldName) {
                    asmInterfaceInvoke(ctxParam, funContextGetter)
                }
            }
            // const params are copied as is, series params are forked
            classWriter.paramFieldNames.forEachIndexed { idx, paramFieldName ->
                val config = classWriter.paramConfigs[idx]
                asmFieldSet(forkedVar, paramFieldName) {
                    if (classWriter.params[idx].isConst) {
                        // Const params are not forked, so the original and the fork share the same
                        // value.
                        asmFieldGet(paramFieldName, config.targetAsmType)
                    } else {
                        asmFieldGet(paramFieldName, config.targetAsmType)
                                .asmInterfaceInvoke(classWriter.impl.RUNTIME_SERIES_FORK_METHOD_DESC, ctxParam)
                    }
                }
            }
            // the out series is forked as a runtime series and cast back to the out field type
            asmFieldSet(forkedVar, classWriter.outFieldName) {
                // The out field type is not the runtime series type the fork method is declared
                // on, so it is cast up for the call and the result is cast back to fit the field.
                asmFieldGet(classWriter.outFieldName, classWriter.outFieldAsmType)
                        .asmCheckCast(classWriter.impl.RUNTIME_SERIES_ASM_TYPE)
                        .asmInterfaceInvoke(classWriter.impl.RUNTIME_SERIES_FORK_METHOD_DESC, ctxParam)
                        .asmCheckCast(classWriter.outFieldAsmType)
            }

            asmReturnValue(forkedVar)
        }
    }
}
