package com.fenvetro.dxsp.compiler.jreflect

import com.fenvetro.dxsp.ElementSource
import com.fenvetro.dxsp.KotlinAsmBasedCompiler
import com.fenvetro.dxsp.MethodValue
import com.fenvetro.dxsp.MethodWriterWrapper
import com.fenvetro.dxsp.ScriptInstanceBuilder
import com.fenvetro.dxsp.asmCheckCaster
import com.fenvetro.dxsp.asmInvoke
import com.fenvetro.dxsp.asmLoadValue
import com.fenvetro.dxsp.asmNew
import com.fenvetro.dxsp.asmPusher
import com.fenvetro.dxsp.type.RecBuilder
import com.fenvetro.dxsp.type.RecType
import com.fenvetro.dxsp.type.RecTypeImpl
import com.fenvetro.dxsp.type.ValueType

class JvmReflectElementSource : ElementSource {

    /**
     * Generates bytecode through the ASM helpers, so every step below is stack-ordered.
     */
    private class JvmReflectCompilerImpl : KotlinAsmBasedCompiler() {

        // Emits code that builds a script instance from the compiled element and its outputs, then returns it.
        private fun MethodWriterWrapper.genReturnNewScriptInstance(
            compVar: MethodValue.Local, resultType: ValueType, shiftedOutVars: Map<String, MethodValue.Local>,
            ctxParam: MethodValue.Param, outNames: List<String>
        ) {
            // The builder is created first and stays on the stack beneath each value pushed for
            // the chained calls.
            asmNew<ScriptInstanceBuilder>()
                .asmInvoke(ScriptInstanceBuilder::reflectEl, asmCheckCaster<ReflectElementCompilerOutput>(compVar))
                .let { scriptInstBuilder ->
                    if (resultType is RecTypeImpl) {
                        // A record result is assembled from every named output
                        asmInvoke(ctxParam, RecType::build)
                            .let { recBuilder ->
                                outNames.fold(recBuilder) { onStack, outName ->
                                    onStack.asmInvoke(RecBuilder::out, asmPusher(outName), shiftedOutVars[outName]!!)
                                }
                            }
                            .asmInvoke(RecBuilder::call)
                    } else {
                        // A non-record result reads only the output named "out"; the !! fails code
                        // generation if no such output exists.
                        asmLoadValue(shiftedOutVars["out"]!!)
                    }
                    // The record or single output value is left on the stack first, so this call
                    // takes the builder plus that value; the order of the two branches above and
                    // this call must not change.
                    scriptInstBuilder.asmInvoke(ScriptInstanceBuilder::result)
                }
                .asmInvoke(ScriptInstanceBuilder::build)
                .asmReturnValueFromStack()
        }
    }
}
