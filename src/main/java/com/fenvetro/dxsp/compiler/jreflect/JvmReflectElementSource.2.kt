package com.fenvetro.dxsp.compiler.jreflect

import com.fenvetro.dxsp.ClassWriterWrapper
import com.fenvetro.dxsp.ElementSource
import com.fenvetro.dxsp.KotlinAsmBasedCompiler
import com.fenvetro.dxsp.MethodParam
import com.fenvetro.dxsp.ScriptFactory
import com.fenvetro.dxsp.ScriptInitContext
import com.fenvetro.dxsp.asmInterfaceInvoke
import com.fenvetro.dxsp.asmInvoke
import com.fenvetro.dxsp.asmLoadValue
import com.fenvetro.dxsp.asmMethod
import com.fenvetro.dxsp.asmOverride
import com.fenvetro.dxsp.asmParam
import com.fenvetro.dxsp.asmPusher
import com.fenvetro.dxsp.asmReturnValueFromStack
import com.fenvetro.dxsp.asmStaticInvoke
import com.fenvetro.dxsp.asmType
import com.fenvetro.dxsp.asmVar
import com.fenvetro.dxsp.funToMethod
import com.fenvetro.dxsp.type.RecType
import com.fenvetro.dxsp.type.ValueType
import java.lang.invoke.LambdaMetafactory
import org.objectweb.asm.Handle
import org.objectweb.asm.Opcodes
import org.objectweb.asm.Type

class JvmReflectElementSource : ElementSource {

    internal class JvmReflectCompilerImpl : KotlinAsmBasedCompiler() {

        private fun ClassWriterWrapper.genMethodsForLambdaCompute(
            srcMeta: ReflectMeta.ForMethod,
            newClassInternalName: String
        ) {
            // Both the newInstance override and the static lambda body are generated from this one
            // method metadata.
            val funInfo = srcMeta.scriptMeta
            val funType = funInfo.type
            val params = funType.params
            val resultType = funType.resultType
            val outNames = extractOutNames(resultType)

            val injectFunCtx = srcMeta.injectCtx

            val computeLambdaName = "lambda\$compute"

            // Filled while newInstance is generated and read afterwards when lambda$compute is
            // emitted, so that override must be generated first.
            val lambdaParamsForParams = ArrayList<MethodParam>()
            val lambdaParamsForResults = LinkedHashMap<String, MethodParam>()

            asmOverride(ScriptFactory::newInstance) {
                val ctxParam = asmParam("ctx")

                val funCtxVar = asmVar("funCtx") { asmInvoke(ctxParam, ScriptInitContext::funCtx) }
                val initVar = asmVar("init") { asmInvoke(ctxParam, ScriptInitContext::init) }

                val regionVar = asmVar("callsiteRegion") { asmInvoke(ctxParam, ScriptInitContext::callsiteRegion) }

                // Values are read by param index, which throws when a parameter value is missing.
                val inValueVars = params.mapTo(ArrayList()) {
                    asmVar("inVal\$${it.nameOrIndex}") {
                        asmInvoke(ctxParam, ScriptInitContext::getParamValueOrThrow, asmPusher(it.index))
                    }
                }

                val (shiftedOutVars, paramTargetVars, resultTargetVars) =
                    genNewInstanceBody(srcMeta, ctxParam, initVar, regionVar, funType, outNames, inValueVars)

                paramTargetVars.forEach {
                    lambdaParamsForParams += MethodParam(it.name!!, it.type)
                }

                resultTargetVars.forEach { (itemName, itemVar) ->
                    lambdaParamsForResults[itemName] = MethodParam(itemVar.name!!, itemVar.type)
                }

                val metafactoryInternalName = asmType<LambdaMetafactory>().internalName
                val metafactoryDesc = funToMethod(LambdaMetafactory::metafactory).descriptor

                val metafactoryHandle = Handle(Opcodes.H_INVOKESTATIC,
                    metafactoryInternalName,
                    "metafactory",
                    metafactoryDesc, false)

                // Only "out" is looked up here, so genNewInstanceBody must always produce a result
                // target under that name; otherwise the !! throws while generating the class.
                val outItem = resultTargetVars["out"]!!

                val outTypeDesc = outItem.type.descriptor
                // The descriptor order (funCtx if injected, then out, then each param) must match
                // the load order in the comp block and the parameter order of the synthetic
                // method; any mismatch fails bytecode verification or binds the wrong values.
                var computeParamsDesc = outTypeDesc + paramTargetVars.joinToString(separator = "") { it.type.descriptor }
                if (injectFunCtx) {
                    // The function context goes first so it is the first captured argument and the
                    // first parameter of lambda$compute.
                    computeParamsDesc = FUN_CONTEXT_ASM_TYPE.descriptor + computeParamsDesc
                }
                val computeLambdaDesc = "($computeParamsDesc)V"
                val computeHandle = Handle(Opcodes.H_INVOKESTATIC, newClassInternalName,
                    computeLambdaName, computeLambdaDesc, false)

                // The indy call site takes all captured values and returns the computation object,
                // so its arguments are the full compute parameter list.
                val computableCasterDesc = "($computeParamsDesc)${COMPUTATION_ASM_TYPE.descriptor}"

                val compVar = asmVar("comp") {
                    // Load variables for the lambda, in the order of computeParamsDesc
                    if (injectFunCtx) {
                        asmLoadValue(funCtxVar)
                    }
                    asmLoadValue(outItem)
                    paramTargetVars.forEach {
                        asmLoadValue(it)
                    }

                    // Builds the computation bound to the static compute lambda
                    genAdapter.visitInvokeDynamicInsn("compute", computableCasterDesc,
                        metafactoryHandle,
                        Type.getType("()V"),
                        computeHandle,
                        Type.getType("()V"))
                    COMPUTATION_ASM_TYPE
                }

                genReturnNewScriptInstance(compVar, resultType, shiftedOutVars, ctxParam, outNames)
            }

            // The lambda's out parameter reuses the name and type of the result target variable
            // from newInstance.
            val outParam = lambdaParamsForResults["out"]!!

            // Static synthetic method that the compute lambda points to
            val access = Opcodes.ACC_PRIVATE or Opcodes.ACC_STATIC or Opcodes.ACC_SYNTHETIC
            val funCtxParamName = "funCtx"
            val computeLambdaParams = ArrayList<MethodParam>()
            if (injectFunCtx) {
                computeLambdaParams += MethodParam(funCtxParamName, FUN_CONTEXT_ASM_TYPE)
            }
            computeLambdaParams += outParam
            computeLambdaParams += lambdaParamsForParams

            // Private, static and synthetic, so only the metafactory handle in this class calls
            // it.
            asmMethod(computeLambdaName, *computeLambdaParams.toTypedArray(), access = access) {
                if (injectFunCtx) {
                    asmLoadValue(asmParam(funCtxParamName))
                }
                // out
                asmLoadValue(asmParam(outParam.name))
                // params
                for (param in params) {
                    val paramIndex = param.index
                    val sourceClass = (srcMeta.params[paramIndex] as ReflectParamMeta).sourceClass
                    val loaded = asmLoadValue(asmParam(lambdaParamsForParams[paramIndex].name))
                    // Constant params are passed as they are
                    if (!param.isConst) {
                        asmUnpackBasedOnSourceClass(loaded, sourceClass)
                    }
                }
                // The reflected method's return value stays on the stack and is handed to
                // setResultMethod on out.
                asmStaticInvoke(srcMeta.computeReceiverAsmType, srcMeta.computeMethod)
                asmInterfaceInvoke(outParam.type, srcMeta.setResultMethod)

                asmReturnValueFromStack()
            }
        }

        /**
         * A record result yields one name per field, and any other result type yields the single
         * name "out"; fields without a name throw here.
         */
        private fun extractOutNames(resultType: ValueType) = (resultType as? RecType)?.fields?.map { it.name!! } ?: listOf("out")
    }
}
