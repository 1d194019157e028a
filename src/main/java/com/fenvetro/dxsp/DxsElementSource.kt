/*
 * Compiles one parsed script file into a shell element and reports its errors and unresolved
 * names. compile resolves the file's imports first and stops early if they fail or are still
 * pending. Otherwise it compiles each sub-function and then the main function. All of these calls
 * share one compilation context, one issue collector and one map of local functions, so every
 * problem found along the way is reported together. compileFun verifies a function body, lifts it,
 * and builds either an interpreted class or a generated bytecode class, depending on the script
 * compiler option. The result is Pending while any name is unresolved, Errored when main failed or
 * a dependency errored, and Compiled otherwise.
 */
package com.fenvetro.dxsp

import com.fenvetro.dxsp.ElementSource.CompilationResult
import com.fenvetro.dxsp.dxscript.LiftedFun
import com.fenvetro.dxsp.dxscript.backend.InterpretedScriptClass
import com.fenvetro.dxsp.dxscript.backend.ScriptClassBytecodeGenerator
import com.fenvetro.dxsp.dxscript.dir.DirContext
import com.fenvetro.dxsp.dxscript.dir.DirFile
import com.fenvetro.dxsp.dxscript.dir.DirFun
import com.fenvetro.dxsp.dxscript.verify.CompilationContext
import com.fenvetro.dxsp.dxscript.verify.FunBodyVerifier
import com.fenvetro.dxsp.dxscript.verify.Importing
import com.fenvetro.dxsp.dxscript.verify.Lifter
import com.fenvetro.dxsp.dxscript.verify.Pendable
import com.fenvetro.dxsp.source.SourceCodeRegion

/**
 * provideAnnotation is not called here; it is passed on to the verifier and the lifter for every
 * function this source compiles.
 */
class DxsElementSource(
    private val langMeta: ScriptLangMeta,
    override val moduleName: String,
    override val simpleName: String,
    region: SourceCodeRegion,
    private val dirFile: DirFile<DirContext>,
    private val provideAnnotation: () -> DirContext
) : ElementSource {
    override val fullName: String =
        mergeFullName(moduleName, simpleName)

    /**
     * The symbol pairs the full name with the region of the whole source, not of any single
     * function.
     */
    override val symbol = Symbol(fullName, region)

    override fun compile(
        context: ElementCompilationContext
    ) : Report<CompilationResult> {
        // One collector serves the whole compile call. compileFun checks it through ctx, so an
        // error from the imports or from an earlier sub-function also blocks code generation for
        // every later function.
        val issueCollector = context.createIssueCollector()

        val importingPendableReport = Importing.resolve(dirFile.imports, context)
        issueCollector += importingPendableReport.errors

        // The three cases are: imports failed (null), imports still wait for other elements
        // (Pending), or imports resolved (Value).
        return when (val importingPendable = importingPendableReport.valueOrNull) {
            // imports could not be resolved; the reasons are already collected as errors
            null -> {
                // A missing value must come with at least one error; if it does not, check throws
                // IllegalStateException.
                check(issueCollector.errors.isNotEmpty())
                Report.ofErrors(issueCollector.errors)
            }
            is Pendable.Pending -> {
                // No function has been verified yet, so the pending result carries no parameter
                // signature.
                val res = CompilationResult.Pending(this, null, importingPendable.pendingFullNames)
                Report.of(res, issueCollector.errors)
            }
            is Pendable.Value -> {
                val importing = importingPendable.value

                // The same mutable map is handed to ctx, so each sub-function added below can be
                // reached through the context by later verification steps; linkedMapOf keeps
                // insertion order.
                val localFunctions = linkedMapOf<String, ScriptClassImpl>()
                val ctx = CompilationContext(context, langMeta, moduleName, issueCollector, importing, localFunctions)

                val pendingFullNames = mutableSetOf<String>()
                var hasErroredDependencies = false

                // resolve all sub-functions
                for (sub in dirFile.subs.reversed()) {
                    // A duplicate is reported but still compiled. If it succeeds, its entry
                    // replaces the earlier one in the map.
                    if (localFunctions.containsKey(sub.symbol.name)) {
                        issueCollector += scriptError(sub.symbol.region, "duplicate sub-function: ".plus(sub.symbol.name))
                    }

                    val subCompRes = compileFun(sub, ctx, provideAnnotation)

                    pendingFullNames += subCompRes.pendingFullNames
                    // Only subs that compiled successfully enter the map. A failed sub leaves its
                    // name absent, and a later sub with the same name is then not flagged as a
                    // duplicate.
                    subCompRes.value?.let { checkedSubFun ->
                        localFunctions[sub.symbol.name] = checkedSubFun
                    }
                    if (subCompRes.hasErroredDependencies) {
                        hasErroredDependencies = true
                    }
                }

                // This error is added before main is compiled, so compileFun sees it in the
                // collector and produces no value for main.
                if (localFunctions.containsKey(dirFile.main.symbol.name)) {
                    issueCollector += scriptError(dirFile.main.region,"function has sub-function with a duplicate name")
                }

                // resolve main function
                val mainCompRes = compileFun(dirFile.main, ctx, provideAnnotation)

                pendingFullNames += mainCompRes.pendingFullNames
                val mainCheckedFun = mainCompRes.value
                if (mainCompRes.hasErroredDependencies) {
                    hasErroredDependencies = true
                }

                // The signature is kept even when main failed, so the Pending and Errored results
                // can still carry it.
                val paramSignature = mainCompRes.paramSignature

                // Pending takes precedence over errors. For example, if main verified but one sub
                // still waits on a name, the result is Pending with that name, alongside any
                // errors collected so far.
                if(pendingFullNames.isNotEmpty()) {
                    val res = CompilationResult.Pending(this, paramSignature, pendingFullNames)
                    Report.of(res, issueCollector.errors)
                }
                else if (mainCheckedFun == null || hasErroredDependencies) {
                    val res = CompilationResult.Errored(paramSignature)
                    Report.of(res, issueCollector.errors)
                }
                else {
                    val compilationResult = CompilationResult.Compiled(ShellElement.Script(mainCheckedFun))
                    Report.of(compilationResult, issueCollector.errors)
                }
            }
        }
    }

    private fun compileFun(
        dirFun: DirFun<DirContext>,
        ctx: CompilationContext,
        annotationProvider: () -> DirContext
    ): FunCompilationResult<ScriptClassImpl> {
        // The old option fails hard with IllegalStateException rather than being silently ignored.
        check(!ctx.opts.contains(DXSCRIPT_COMPILE_OPT_USE_INTERPRETER)) {
            "Option '$DXSCRIPT_COMPILE_OPT_USE_INTERPRETER' is no longer supported. Use 'dxscript.scriptCompiler' instead."
        }

        // The option is read before any verification, so an unparsable value aborts the call
        // before any work is done.
        val scriptCompilerOption = determineScriptCompilerOption(ctx)

        return run {
            val funCompRes = FunBodyVerifier.run(dirFun, ctx, annotationProvider)
            val checkedFun = funCompRes.value
            val paramSignature = funCompRes.paramSignature
            val pendingFullNames = funCompRes.pendingFullNames
            val hasErroredDependencies = funCompRes.hasErroredDependencies

            when {
                // Lifting and code generation are attempted only for a verified function with
                // nothing pending.
                checkedFun != null && pendingFullNames.isEmpty() -> {
                    // hasErrors covers the whole collector, including errors from imports and from
                    // previously compiled functions, not only this function's errors.
                    if (!ctx.issueCollector.hasErrors() && !hasErroredDependencies) {
                        val restructured: LiftedFun = Lifter.run(ctx, checkedFun, annotationProvider)
                        // The check is repeated because lifting can add errors of its own.
                        if (!ctx.issueCollector.hasErrors() && !hasErroredDependencies) {
                            val implFactory: ScriptClassImpl = when (scriptCompilerOption) {
                                ScriptCompilerOption.INTERPRETER -> InterpretedScriptClass(restructured)
                                ScriptCompilerOption.JVM_BYTECODE_COMPILER -> {
                                    ScriptClassBytecodeGenerator.run(
                                        ctx.scriptClassLoader,
                                        restructured,
                                        ctx.opts.compileOutDir,
                                        ctx.opts.enablePrefetchAlign,
                                    )
                                }
                            }

                            // Only this branch passes a value; every other result carries at most
                            // the signature and the flags.
                            FunCompilationResult(
                                value = implFactory,
                                paramSignature = paramSignature
                            )
                        } else {
                            FunCompilationResult(
                                paramSignature = paramSignature,
                                hasErroredDependencies = hasErroredDependencies
                            )
                        }
                    } else {
                        FunCompilationResult(
                            paramSignature = paramSignature,
                            hasErroredDependencies = hasErroredDependencies
                        )
                    }
                }
                else -> {
                    // Pending names are forwarded only from this branch, because the first branch
                    // requires the set to be empty.
                    FunCompilationResult(
                        paramSignature = paramSignature,
                        pendingFullNames = pendingFullNames,
                        hasErroredDependencies = hasErroredDependencies
                    )
                }
            }
        }
    }

    /**
     * An absent option selects the interpreter. A value that parseOrNull rejects makes error()
     * throw IllegalStateException.
     */
    private fun determineScriptCompilerOption(ctx: CompilationContext): ScriptCompilerOption {
        return when (val optionValue = ctx.opts.get(DxsCompiler.OPT_SCRIPT_COMPILER)) {
            null -> ScriptCompilerOption.INTERPRETER
            else -> {
                ScriptCompilerOption.parseOrNull(optionValue)
                    ?: error("Unable to determine value of option dxscript.scriptCompiler from '$optionValue'")
            }
        }
    }

    companion object {
        private const val DXSCRIPT_COMPILE_OPT_USE_INTERPRETER = "useInterpreter"
    }
}
