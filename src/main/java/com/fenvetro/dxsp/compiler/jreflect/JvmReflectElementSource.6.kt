package com.fenvetro.dxsp.compiler.jreflect

import com.fenvetro.dxsp.ElementCompilationContext
import com.fenvetro.dxsp.ElementSource
import com.fenvetro.dxsp.KotlinAsmBasedCompiler
import com.fenvetro.dxsp.MethodValue
import com.fenvetro.dxsp.MethodWriterWrapper
import com.fenvetro.dxsp.ScriptClassImpl
import com.fenvetro.dxsp.asmClassWriter
import com.fenvetro.dxsp.asmInvoker
import com.fenvetro.dxsp.ji.Computation
import org.objectweb.asm.Type

class JvmReflectElementSource : ElementSource {

    internal class JvmReflectCompilerImpl(private val context: ElementCompilationContext) : KotlinAsmBasedCompiler() {
        private val compileOutDir = context.opts.compileOutDir
        private val scriptClassLoader = context.scriptClassLoader

        private data class GenBodyResult(
            val outVars: Map<String, MethodValue.Local>,
            val paramTargetVars: ArrayList<MethodValue.Local>,
            val resultTargetVars: Map<String, MethodValue.Local>
        )

        // Generates and loads a Computation implementation that invokes the method described by meta.
        fun genForkableComputationClassForMethod(meta: ReflectMeta.ForMethod): Class<out ScriptClassImpl> {
            val javishName = "forkable\$" + meta.javishName
            /**
             * The per-name counter makes the class name unique, so regenerating a computation for
             * the same method never collides with a class already defined in this loader.
             */
            val classNumber = scriptClassLoader.incrementAndGetSameNameClassCount(javishName)
            val forkClassName = "${Computation::class.java.name}_${javishName}_$classNumber"
            val scriptMeta = meta.scriptMeta
            val funType = scriptMeta.type
            /**
             * Parameter fields are named from each param's index, e.g. indices 0 and 1 give "in0"
             * and "in1".
             */
            val paramFieldNames = funType.params.map { "in" + it.index }
            val paramConfigs = meta.params
            /**
             * The output field falls back to "out" when no default result field name is
             * configured.
             */
            val outFieldName = meta.defaultResultFieldName ?: "out"
            val outFieldAsmType = RUNTIME_SERIES_ASM_TYPE
            val funCtxFieldName = "funCtx"
            /**
             * The class is written and immediately loaded through the script class loader; the
             * class file is also written to compileOutDir when that option is set.
             */
            return asmClassWriter(
                scriptClassLoader,
                forkClassName,
                interfaces = arrayOf(Type.getInternalName(Computation::class.java)),
                outDir = compileOutDir,
                init = {
                    forkableComputationBody(
                        this@JvmReflectCompilerImpl, scriptMeta, meta, funCtxFieldName,
                        paramFieldNames, paramConfigs, funType.params, outFieldName, outFieldAsmType, funType
                    )
                }
            ).loadSelf()
        }

        /**
         * Pushes the value of offsetSeriesCreatorFunction applied to the series and offset.
         */
        private inline fun MethodWriterWrapper.offsetSeriesCreator(series: MethodValue, offset: MethodValue): MethodValue.Pusher {
            return asmInvoker(series, ::offsetSeriesCreatorFunction, offset)
        }
    }
}
