package com.fenvetro.dxsp.dxscript.backend

import com.fenvetro.dxsp.IniValues
import com.fenvetro.dxsp.KotlinAsmBasedCompiler
import com.fenvetro.dxsp.ScriptClassImpl
import com.fenvetro.dxsp.ScriptClassLoader
import com.fenvetro.dxsp.ScriptMetaImpl
import com.fenvetro.dxsp.Symbol
import com.fenvetro.dxsp.asmClassWriter
import com.fenvetro.dxsp.asmField
import com.fenvetro.dxsp.asmFieldGet
import com.fenvetro.dxsp.asmFieldGetter
import com.fenvetro.dxsp.asmFieldSet
import com.fenvetro.dxsp.asmInterfaceInvoke
import com.fenvetro.dxsp.asmNew
import com.fenvetro.dxsp.asmOverride
import com.fenvetro.dxsp.asmOverrideWriter
import com.fenvetro.dxsp.asmParam
import com.fenvetro.dxsp.asmReturnValue
import com.fenvetro.dxsp.asmReturnValueFromStack
import com.fenvetro.dxsp.asmStaticInvoke
import com.fenvetro.dxsp.asmVar
import com.fenvetro.dxsp.dxscript.LiftedFun
import com.fenvetro.dxsp.ji.Computation
import com.fenvetro.dxsp.ji.ForkContext
import com.fenvetro.dxsp.ji.FunContext
import com.fenvetro.dxsp.scriptException
import com.fenvetro.dxsp.source.SourceCodeRegion
import com.fenvetro.dxsp.type.FunTypeImpl
import java.nio.file.Path
import org.objectweb.asm.commons.Method

class ScriptClassBytecodeGenerator(
    private val fn: LiftedFun,
    private val fnMeta: ScriptMetaImpl,
    private val fnRegion: SourceCodeRegion,
    private val javishFunName: String,
    private val fnSrcId: String,
    private val fnType: FunTypeImpl,
    private val classNumber: Int,
    private val scriptClassLoader: ScriptClassLoader,
    private val compileOutDir: Path?,
    private val isPrefetchAlignMode: Boolean
) : KotlinAsmBasedCompiler() {

    private val binaryMathOpType: FunTypeImpl = BinaryMathOpFunType.substitute(fnType.retVal)

    private val valueInfoByDefSymbol: MutableMap<Symbol, ValueInfo> = dispatchingMapOf()

    private fun getValueInfoOrNull(defSymbol: Symbol) = valueInfoByDefSymbol[defSymbol]

    internal fun getValueInfo(defSymbol: Symbol): ValueInfo {
        // Every def-symbol read during generation must have been registered first; a missing entry
        // is a generator error, not a script error.
        return getValueInfoOrNull(defSymbol) ?: error("missing value info for def-symbol: $defSymbol")
    }
    
    private lateinit var scriptClassInstance: ScriptClassImpl

    private fun run() {
        val cmpClassBinaryName = Computation::class.qualifiedName!!
        // The class number keeps names distinct when several classes are generated for one
        // function name.
        val cmpClassName = "${cmpClassBinaryName}_${javishFunName}_" + classNumber
        val computeClassWriter = asmClassWriter(
            scriptClassLoader,
            cmpClassName,
            interfaces = arrayOf(COMPUTATION_ASM_TYPE.internalName),
            outDir = compileOutDir,
            init = asmComputeClassWriterMethod()
        )
        val computeMethodWriter = asmOverrideWriter(
            computeClassWriter,
            asmComputeMethodWriterMethod()
        )
        val funCtxFieldName = "funCtx"
        val computeVarFunCtx = with(computeMethodWriter) {
            asmVar(funCtxFieldName) { asmFieldGet(funCtxFieldName, FUN_CONTEXT_ASM_TYPE) }
        }
        val computeVarCurrentTick = with(computeMethodWriter) {
            asmVar("currentTick") { asmInterfaceInvoke(computeVarFunCtx, FunContext<*>::currentTick) }
        }
        val genCmpCtx = GenComputableCtx(computeVarFunCtx, computeVarCurrentTick, computeMethodWriter)

        val funClassBinaryName = ScriptClassImpl::class.qualifiedName!!
        val newClassName = "${funClassBinaryName}_${javishFunName}_" + classNumber
        val scriptClassImplWriter = asmClassWriter(
            scriptClassLoader,
            newClassName,
            ScriptClassImpl::class,
            outDir = compileOutDir,
            init = asmScriptClassWriterMethod(cmpClassName, funCtxFieldName, genCmpCtx)
        )

        // The compute method is closed only after the script class writer has been set up, since
        // building that initializer appends code to the compute method through genCmpCtx.
        with(computeMethodWriter) {
            asmReturnValueFromStack()
            finish()
        }

        with(computeClassWriter) {
            // fork() creates a new computation bound to the given context and forks every nested state field
            asmOverride(COMPUTATION_FORK) {
                val forkCtxParam = asmParam("ctx")
                val forkedVar = asmVar("forked") { asmNew(thisType) }
                // The forked instance gets its funCtx from the given fork context, not from this
                // instance's field.
                asmFieldSet(forkedVar, funCtxFieldName) { asmInterfaceInvoke(forkCtxParam, ForkContext::funContext) }
                // Nested computations and runtime series are forked so each fork keeps its own
                // state; every other field is copied as the same reference, so the forks share it.
                for ((name, type) in genCmpCtx.fields) {
                    when (name) {
                        in genCmpCtx.computationFields -> asmFieldSet(forkedVar, name) {
                            asmFieldGet(name, COMPUTATION_ASM_TYPE)
                                .asmInterfaceInvoke(COMPUTATION_FORK, forkCtxParam)
                        }
                        in genCmpCtx.runtimeSeriesFields -> asmFieldSet(forkedVar, name) {
                            // The field is stored under its declared type, so it is cast to the
                            // runtime series interface for the call and cast back before the
                            // store.
                            asmFieldGet(name, type)
                                .asmCheckCast(RUNTIME_SERIES_ASM_TYPE)
                                .asmInterfaceInvoke(RUNTIME_SERIES_FORK_METHOD_DESC, forkCtxParam)
                                .asmCheckCast(type)
                        }
                        in genCmpCtx.runtimeSeriesArrayFields -> asmFieldSet(forkedVar, name) {
                            asmStaticInvoke<IniValues>(
                                IniValues::forkRuntimeSeriesArray,
                                asmFieldGetter(name, type),
                                forkCtxParam
                            )
                        }
                        else -> asmFieldSet(forkedVar, name) { asmFieldGet(name, type) }
                    }
                }
                asmReturnValue(forkedVar)
            }
            // Fields are declared after fork() is written because genCmpCtx.fields is complete
            // only once both generated bodies have registered their state; a field added later
            // would be neither declared nor copied.
            asmField(funCtxFieldName, FUN_CONTEXT_ASM_TYPE)
            genCmpCtx.fields.forEach { (name, type) ->
                asmField(name, type)
            }
            loadSelf()
        }

        // The computation class must be loaded first: the script class's initializer refers to it
        // by name, so loading the script class before it would fail to resolve that class.
        val newScriptClassImplClass = scriptClassImplWriter.loadSelf()
        // Any reflective failure, including one thrown by the generated constructor, is reported
        // as a script error at the function's source region.
        try {
            // The generated script class must expose a public constructor taking the metadata and
            // the dependency map keyed by use-symbol.
            val constr = newScriptClassImplClass.getConstructor(ScriptMetaImpl::class.java, Map::class.java)
            scriptClassInstance =
                constr.newInstance(fnMeta, fn.depFunByUseSymbol) as ScriptClassImpl
        } catch (e: Exception) {
            throw e.toString().scriptException(fnMeta.region)
        }
    }

    companion object {
        private val methodPutObjObj = Method.getMethod("Object put(Object, Object)")
        val methodGetObj: Method = Method.getMethod("Object get(Object)")
    }
}
