package com.fenvetro.dxsp.dxscript.backend

import com.fenvetro.dxsp.AsmBasedCompiler
import com.fenvetro.dxsp.Computation
import com.fenvetro.dxsp.IniValues
import com.fenvetro.dxsp.KotlinAsmBasedCompiler
import com.fenvetro.dxsp.MethodWriterWrapper
import com.fenvetro.dxsp.RuntimeSeries
import com.fenvetro.dxsp.ScriptClassClosure
import com.fenvetro.dxsp.ScriptInit
import com.fenvetro.dxsp.ScriptInstance
import com.fenvetro.dxsp.Symbol
import com.fenvetro.dxsp.asmFieldGetter
import com.fenvetro.dxsp.asmFieldSet
import com.fenvetro.dxsp.asmGE
import com.fenvetro.dxsp.asmIf
import com.fenvetro.dxsp.asmIfCmp
import com.fenvetro.dxsp.asmIfNotNull
import com.fenvetro.dxsp.asmInterfaceInvoke
import com.fenvetro.dxsp.asmInvoke
import com.fenvetro.dxsp.asmInvoker
import com.fenvetro.dxsp.asmStaticInvoke
import com.fenvetro.dxsp.asmStaticInvoker
import com.fenvetro.dxsp.asmVar
import com.fenvetro.dxsp.dxscript.dir.DirContext
import com.fenvetro.dxsp.dxscript.dir.DirExpr
import com.fenvetro.dxsp.dxscript.verify.FunValue
import com.fenvetro.dxsp.dxscript.verify.ResolvedFunCall
import com.fenvetro.dxsp.sc.DomainSeriesScriptClass
import com.fenvetro.dxsp.sc.ShiftClass

class ScriptClassBytecodeGenerator(
    private val isPrefetchAlignMode: Boolean
) : KotlinAsmBasedCompiler() {

    /*
     * Emits a call to an ordinary script function: creates the callee instance from the
     * specialized closure, registers its computation (and, in prefetch-align mode, its output
     * series) as fields, emits the guarded compute call and finally pushes the call's value.
     */
    private fun MethodWriterWrapper.visitOrdinaryCall(
        genCtx: GenCtx,
        resolvedFunCall: ResolvedFunCall,
        callsiteSymbol: Symbol,
        args: DirExpr.Args<DirContext>,
        isUrc: Boolean,
        isPureValue: Boolean?
    ): ExprInfo {
        val specializedClosureOnStack = loadSpecializedClosure(genCtx, resolvedFunCall, callsiteSymbol, args, isUrc)
        val jName = AsmBasedCompiler.javify(callsiteSymbol.name)
        // The per-generator counter suffix keeps field names unique when the same callsite symbol
        // is called more than once, e.g. "f$0" and "f$1".
        val depCompName = jName + '$' + genCtx.nextCmpFieldId
        val varNewInstance = asmVar(depCompName) {
            val isUnderRtCondiPusher = makeUnderRtCondiPusher(genCtx, isUrc)
            asmInvoke(specializedClosureOnStack, ScriptClassClosure::newInstance, genCtx.varInit, isUnderRtCondiPusher)
        }
        // Pure values and domain/shift script classes have no computation to drive
        val isComputeless = if (isPureValue == true) {
            true
        } else {
            val funValue = resolvedFunCall.funValue
            if (funValue is FunValue.Global) {
                val sc = funValue.scriptClass
                sc is DomainSeriesScriptClass || sc is ShiftClass
            } else {
                false
            }
        }
        if (!isComputeless) {
            // Registering the field in compCtx is required so the computation field is declared on
            // the generated class before the guard below reads it.
            genCtx.compCtx.fields += depCompName to COMPUTATION_ASM_TYPE
            genCtx.compCtx.computationFields += depCompName
            asmFieldSet(genCtx.varCompInst, depCompName, asmInvoker(varNewInstance, ScriptInstance::computation))
            // A record result type yields several output series, so it is stored and checked as a
            // series array instead of one series.
            val depHasSingleOutSeries = !resolvedFunCall.resultType.valueType.isRec
            // Single-series results get "$out" and record results get "$outs", so the field name
            // tells which kind of field is stored.
            val nextCompOutSeriesName = depCompName + "\$out" + (if (depHasSingleOutSeries) "" else "s")
            // Output series fields are only created in prefetch-align mode, because only that mode
            // reads them for the compute barrier check.
            if (isPrefetchAlignMode) {
                if (depHasSingleOutSeries) {
                    genCtx.compCtx.fields += nextCompOutSeriesName to SERIES_ASM_TYPE
                    genCtx.compCtx.runtimeSeriesFields += nextCompOutSeriesName
                } else {
                    genCtx.compCtx.fields += nextCompOutSeriesName to SERIES_ARRAY_ASM_TYPE
                    genCtx.compCtx.runtimeSeriesArrayFields += nextCompOutSeriesName
                }
                if (depHasSingleOutSeries) {
                    asmFieldSet(
                        genCtx.varCompInst,
                        nextCompOutSeriesName,
                        asmInvoker(genCtx.varInit, ScriptInit::runtimeSeries, asmInvoker(varNewInstance, ScriptInstance::out))
                    )
                } else {
                    asmFieldSet(
                        genCtx.varCompInst,
                        nextCompOutSeriesName,
                        asmStaticInvoker<IniValues>(IniValues::runtimeSeriesArray, asmInvoker(varNewInstance, ScriptInstance::outs))
                    )
                }
            }
            with(genCtx.compCtx.wrapper) {
                // The generated code calls compute only when the computation field is non-null at
                // run time, so a dependency whose instance reports no computation is never
                // invoked.
                asmIfNotNull(asmFieldGetter<Computation>(depCompName)) {
                    if (isPrefetchAlignMode) {
                        if (depHasSingleOutSeries) {
                            val tickValuePusher = genCtx.compCtx.varCurrentTick
                            val seriesComputeBarrierPusher = asmInvoker(
                                asmFieldGetter(nextCompOutSeriesName, SERIES_ASM_TYPE),
                                RuntimeSeries::computeBarrier
                            )
                            // Skip compute when the current tick is below the series' compute
                            // barrier, so a computation already run up to that point is not
                            // repeated; compute when tick >= barrier.
                            asmIfCmp(tickValuePusher asmGE seriesComputeBarrierPusher) {
                                asmInterfaceInvoke(asmFieldGetter<Computation>(depCompName), Computation::compute)
                            }
                        } else {
                            // For several outputs the decision is delegated to
                            // IniValues.isComputeNeeded with the current tick and the whole series
                            // array.
                            asmIf(
                                asmStaticInvoker<IniValues>(
                                    IniValues::isComputeNeeded,
                                    genCtx.compCtx.varCurrentTick,
                                    asmFieldGetter<Array<RuntimeSeries>>(nextCompOutSeriesName)
                                )
                            ) {
                                asmInterfaceInvoke(asmFieldGetter<Computation>(depCompName), Computation::compute)
                            }
                        }
                    } else {
                        // Outside prefetch-align mode every non-null dependency is computed on
                        // each call, with no barrier check.
                        asmInterfaceInvoke(asmFieldGetter<Computation>(depCompName), Computation::compute)
                    }
                }
            }
        }
        // The call's value is pushed whether or not a computation was registered, so computeless
        // calls still yield a result.
        val ret = asmStaticInvoke<IniValues>(IniValues::value, varNewInstance)
        return ExprInfo.Value(ret)
    }
}
