/*
 * Generates bytecode for an override that feeds fields of this into a static compute method and
 * passes the outcome to the out object's setResult. Values are pushed in call order: out first,
 * then the optional context, then each parameter field, converted to its source class unless
 * constant.
 */
package com.fenvetro.dxsp.compiler.jreflect

import com.fenvetro.dxsp.MethodWriterWrapper
import com.fenvetro.dxsp.asmLoadArgs
import com.fenvetro.dxsp.asmLoadValue
import com.fenvetro.dxsp.type.FunTypeImpl
import org.objectweb.asm.Opcodes
import org.objectweb.asm.Type

internal class ForkableComputationOverrideWriter(
    private val compiler: JvmReflectElementSource.JvmReflectCompilerImpl,
    private val meta: ReflectMeta.ForMethod,
    private val outFieldName: String,
    private val outFieldAsmType: Type,
    private val funCtxFieldName: String,
    private val paramConfigs: List<ReflectParamMeta>,
    private val paramFieldNames: List<String>,
    private val params: List<FunTypeImpl.AbstractParam>
) : (MethodWriterWrapper) -> Unit {
    override fun invoke(asmOverride: MethodWriterWrapper) {
        with(asmOverride) {

            // load the out field
            asmLoadValue(asmThisPusher).also { localThis ->
                genAdapter.getField(localThis, outFieldName, outFieldAsmType)
            }

            // The context is pushed before any parameter, so compute must take it as its first
            // argument.
            if (meta.injectCtx) {
                asmLoadValue(asmThisPusher).also { localThis ->
                    genAdapter.getField(localThis, funCtxFieldName, compiler.FUN_CONTEXT_ASM_TYPE)
                }
            }

            // paramFieldNames and params are indexed in step with paramConfigs, so both must be at
            // least as long as paramConfigs.
            paramConfigs.forEachIndexed { i, paramConfig ->

                val paramClass = paramConfig.sourceClass
                asmLoadValue(asmThisPusher).also { localThis ->
                    genAdapter.getField(localThis, paramFieldNames[i], paramConfig.targetAsmType)
                }

                // non-constant parameters are unpacked to their source class
                if (!this@ForkableComputationOverrideWriter.params[i].isConst) {
                    with(compiler) {
                        asmUnpackBasedOnSourceClass(paramConfig.targetAsmType, paramClass)
                    }
                }

            }
            asmLoadArgs(emptyArray())
            genAdapter.invokeStatic(meta.computeReceiverAsmType, meta.computeMethod)

            asmLoadArgs(emptyArray())
            // The out reference pushed first sits beneath compute's result, so it becomes the
            // receiver of this call.
            genAdapter.invokeInterface(outFieldAsmType, meta.setResultMethod)
            // This is a plain void return, so the overridden method must declare no result.
            genAdapter.visitInsn(Opcodes.RETURN)
        }
    }
}
