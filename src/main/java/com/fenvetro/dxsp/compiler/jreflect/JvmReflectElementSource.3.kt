package com.fenvetro.dxsp.compiler.jreflect

import com.fenvetro.dxsp.ClassWriterWrapper
import com.fenvetro.dxsp.ElementSource
import com.fenvetro.dxsp.KotlinAsmBasedCompiler
import com.fenvetro.dxsp.ScriptInitContext
import com.fenvetro.dxsp.asmFieldSet
import com.fenvetro.dxsp.asmInvoke
import com.fenvetro.dxsp.asmInvoker
import com.fenvetro.dxsp.asmLoadValue
import com.fenvetro.dxsp.asmNew
import com.fenvetro.dxsp.asmOverride
import com.fenvetro.dxsp.asmParam
import com.fenvetro.dxsp.asmPusher
import com.fenvetro.dxsp.asmType
import com.fenvetro.dxsp.asmVar

@Suppress("RedundantVisibilityModifier")
public class JvmReflectElementSource : ElementSource {

    internal class JvmReflectCompilerImpl : KotlinAsmBasedCompiler() {

        /**
         * Emits an override that builds a script instance from the class metadata, reading inputs
         * from the ctx parameter.
         */
        private fun ClassWriterWrapper.genMethodsForClass(srcMeta: ReflectMeta.ForClass) {
            val funInfo = srcMeta.scriptMeta
            val funType = funInfo.type
            val paramTypes = funType.params
            val resultType = funType.resultType
            val outNames = extractOutNames(resultType)

            asmOverride(genMethodsForClassSpec) {
                val ctxParam = asmParam("ctx")

                val init = asmVar("init") { asmInvoke(ctxParam, ScriptInitContext::init) }
                val callsiteRegion = asmVar("callsiteRegion") { asmInvoke(ctxParam, ScriptInitContext::callsiteRegion) }

                // Each script parameter value is read from the context into its own local variable
                val inValueVars = paramTypes.map { param ->
                    asmVar("inVal$" + param.nameOrIndex) {
                        asmInvoke(ctxParam, ScriptInitContext::getParamValueOrThrow, asmPusher(param.index))
                    }
                }

                // Value preparation is emitted before the instance is created, so every value is
                // ready when its field is assigned.
                val (shiftedOutVars, paramTargetVars, resultTargetVars) = genNewInstanceBody(
                    srcMeta, ctxParam, init, callsiteRegion, funType, outNames, inValueVars
                )

                val comp = asmVar("comp") { asmNew(srcMeta.srcClass.asmType) }

                // The function context is injected only when the class declares a field for it,
                // and before the post-construct method runs.
                srcMeta.injectFunCtxFieldName?.let { injectFunCtxFieldName ->
                    asmFieldSet(comp, injectFunCtxFieldName) {
                        asmInvoke(ctxParam, ScriptInitContext::funCtx)
                    }
                }

                // Parameter target values map to paramFieldNames by position, so that list must
                // have at least as many entries as paramTargetVars.
                paramTargetVars
                    .forEachIndexed { index, value ->
                        val fieldName = srcMeta.paramFieldNames[index]

                        asmFieldSet(comp, fieldName) {
                            asmLoadValue(value)
                        }
                    }

                resultTargetVars
                    .forEach { (valueName, value) ->
                        // the default `out` result goes to the class's default result field
                        val fixLongOutFieldName = when (valueName) {
                            "out" -> srcMeta.defaultResultFieldName!!
                            else -> valueName
                        }

                        asmFieldSet(comp, fixLongOutFieldName) {
                            asmLoadValue(value)
                        }
                    }

                // The post-construct method runs after every field is assigned, so it sees the
                // fully populated instance.
                srcMeta.postConstructMethod?.let { postConstructMethod ->
                    if (srcMeta.postConstructRequiresCtx) {
                        asmInvoke(comp, postConstructMethod, asmInvoker(ctxParam, ScriptInitContext::funCtx))
                    } else {
                        asmInvoke(comp, postConstructMethod)
                    }
                }

                // Last step: the instance is returned only after its fields are set and any
                // post-construct method has run.
                genReturnNewScriptInstance(comp, resultType, shiftedOutVars, ctxParam, outNames)
            }
        }
    }
}
