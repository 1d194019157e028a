package com.fenvetro.dxsp.dxscript.backend

import com.fenvetro.dxsp.KotlinAsmBasedCompiler
import com.fenvetro.dxsp.MethodValue
import com.fenvetro.dxsp.MethodWriterWrapper
import com.fenvetro.dxsp.ScriptClassImpl
import com.fenvetro.dxsp.ScriptClassLoader
import com.fenvetro.dxsp.ScriptException
import com.fenvetro.dxsp.Symbol
import com.fenvetro.dxsp.dxscript.LiftedFun
import com.fenvetro.dxsp.scriptException
import java.nio.file.Path
import java.util.ArrayList
import java.util.HashSet
import org.objectweb.asm.Type

class ScriptClassBytecodeGenerator private constructor(
    private val scriptClassLoader: ScriptClassLoader, val fn: LiftedFun, private val compileOutDir: Path?,
    private val isPrefetchAlignMode: Boolean
) : KotlinAsmBasedCompiler() {

    companion object {
        /**
         * The main entry point for run-time script compilation.
         */
        fun run(
            scriptClassLoader: ScriptClassLoader, fn: LiftedFun,
            compileOutDir: Path?, isPrefetchAlignMode: Boolean
        ): ScriptClassImpl {
            try {
                val scriptCompiler = ScriptClassBytecodeGenerator(scriptClassLoader, fn, compileOutDir, isPrefetchAlignMode)
                scriptCompiler.run()
                // The instance is read only after run() returns, because run() is what fills it
                // in.
                return scriptCompiler.scriptClassInstance
            } catch (e: ScriptException) {
                // A ScriptException is rethrown unchanged so it keeps its own region and message
                // instead of being rewrapped with the whole function's region.
                throw e
            } catch (e: Exception) {
                e.printStackTrace()
                // Any other failure is reported as a ScriptException at the region of the lifted
                // function, so callers only have to handle one exception type.
                throw scriptException(e.toString(), fn.meta.region)
            }
        }
    }

    private sealed class ExprInfo {
        // regular expression returns value
        data class Value(val returns: Type) : ExprInfo()
    }

    /**
     * A single instance is shared by every GenCtx that refers to it, so field and variable ids
     * stay unique across all nested computations.
     */
    internal data class GenComputableCtx(
        val varFunCtx: MethodValue.Local,
        val varCurrentTick: MethodValue.Local,
        val wrapper: MethodWriterWrapper
    ) {
        private var fieldCounter = 0

        private var varCounter = 0

        /**
         * Each entry pairs a field name with its ASM type, in the order the fields were added.
         */
        val fields = ArrayList<Pair<String, Type>>()

        // full names of computation fields
        val computationFields = HashSet<String>()

        val runtimeSeriesFields = HashSet<String>()

        val runtimeSeriesArrayFields = HashSet<String>()

        /**
         * Pre-increment, so the first id handed out is 1 and an id is never reused within one
         * context; two calls give 1 then 2.
         */
        fun getNextFieldCounter(): Int {
            fieldCounter += 1
            return fieldCounter
        }

        fun getNextVarCounter(): Int {
            varCounter += 1
            return varCounter
        }
    }

    // Code gen context is passed down during expression code gen visiting & generation
    // Maintains contextual info for each symbol, hiding the "underlying mechanics"
    // of their representations in the implementing class, as well as keeps unique ids of fields
    internal data class GenCtx(
        // Param context of eval method
        val paramCtx: MethodValue.Param,
        // Local var that is set only during initialization of curve input parameters.
        val varInit: MethodValue.Local,
        // Local var for the most recently computed value of a named series or a parameter (relevant for recovery)
        val varReg: MethodValue.Local,
        // Local var for a current source id of the value in varReg (also tracked for recovery)
        val varSrcId: MethodValue.Local,
        // Local var holding common dependencies of built-in functions
        val varCommonDeps: MethodValue.Local,
        // Local var holding the instance of computation for the current evaluation.
        val varCompInst: MethodValue.Local,
        // Local vars holding the initialization closure for function dependencies.
        // The map looks up this local variable by USE symbol of the function.
        private val depIniClosureVarByUseSymbol: Map<Symbol, MethodValue.Local>,
        // Mutable shared context for generating computation functions and fields inside computation fields
        val compCtx: GenComputableCtx,
        val funDeclaredSeriesFieldNames: MutableMap<Symbol, String> = mutableMapOf()
    ) {

        /**
         * This is a getter, not a stored value: each read advances the shared counter and returns
         * a new id.
         */
        val nextCmpFieldId get() = compCtx.getNextFieldCounter()

        fun getNextCmpVarId() = compCtx.getNextVarCounter()

        /**
         * Fails with an error when the use-symbol has no ini-closure variable registered, instead
         * of returning null.
         */
        fun getDepFunIniClosureVar(useSymbol: Symbol) = depIniClosureVarByUseSymbol[useSymbol]
            ?: error("missing ini-closure var for dependency function for use-symbol: $useSymbol")
    }

    internal sealed class ValueInfo {
        // the local variable with the corresponding field value of the function call in the current evaluation
        data class Value(val funValueVar: MethodValue.Local) : ValueInfo()
    }
}
