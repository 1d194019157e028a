package com.fenvetro.dxsp.dxscript.backend

import com.fenvetro.dxsp.IniValues
import com.fenvetro.dxsp.KotlinAsmBasedCompiler
import com.fenvetro.dxsp.MethodWriterWrapper
import com.fenvetro.dxsp.asmCheckCaster
import com.fenvetro.dxsp.asmFieldGetter
import com.fenvetro.dxsp.asmFieldSet
import com.fenvetro.dxsp.asmIfElse
import com.fenvetro.dxsp.asmInvoke
import com.fenvetro.dxsp.asmInvoker
import com.fenvetro.dxsp.asmPusher
import com.fenvetro.dxsp.asmStaticInvoke
import com.fenvetro.dxsp.asmVar
import com.fenvetro.dxsp.dxscript.dir.DirContext
import com.fenvetro.dxsp.dxscript.dir.DirStmt
import com.fenvetro.dxsp.dxscript.verify.verifiedBlock

class ScriptClassBytecodeGenerator(
) : KotlinAsmBasedCompiler() {

    /** Emits the if statement: the condition is stored in a runtime series field, then the
     * true and false branches are generated. */
    private fun MethodWriterWrapper.visitIfStmt(genCtx: GenCtx, stmt: DirStmt.If<DirContext>, isUrc: Boolean) {
        val conditionValuePusher = asmPusher {
            when (val visited = visitExpr(genCtx, stmt.condi, isUrc)) {
                is ExprInfo.Value -> visited.returns
            }
        }
        /* First, extract the condition into a series variable */
        val nextSeriesFieldName = "condi$${genCtx.nextCmpFieldId}"
        val conditionSeriesVar = asmVar(nextSeriesFieldName) {
            asmInvoke(genCtx.varInit, ScriptInit::newSeries, conditionValuePusher)
        }
        asmStaticInvoke<IniValues>(IniValues::setUp, conditionSeriesVar, asmInvoker(conditionSeriesVar, Series<*>::iniValues))
        genCtx.compCtx.fields += nextSeriesFieldName to SERIES_ASM_TYPE
        // Registering the field as a runtime series field as well as a plain field lets it be
        // handled with the other per-run series state.
        genCtx.compCtx.runtimeSeriesFields += nextSeriesFieldName
        asmFieldSet(genCtx.varCompInst, nextSeriesFieldName, conditionSeriesVar)
        // Pushed before either branch is generated, so any dependency recorded while visiting the
        // true or false block is attributed to this condition series.
        asmInvoke(genCtx.varCommonDeps, CommonDeps::push, conditionSeriesVar, popResult = true)

        val newInstanceWriter = this
        // The branch code is written through the compile-context wrapper, while newInstanceWriter
        // stays the writer that each nested statement is visited with.
        with(genCtx.compCtx.wrapper) {
            val condiPusher = asmInvoker(asmFieldGetter<Series<*>>(nextSeriesFieldName), Series<*>::currentBool)
            asmIfElse(condiPusher, {
                with(newInstanceWriter) {
                    stmt.trueBlock.forEach { visitStmt(genCtx, it, true) } //NOTE: URC is ignored... we are in true/false block
                    // Only the true branch clears the ini flag of values first defined in this
                    // block; the false branch leaves them untouched.
                    for (iniDefSymbol in stmt.a.verifiedBlock.iniDefSymbols) {
                        when (val initedVarInfo = getValueInfo(iniDefSymbol)) {
                            is ValueInfo.Value -> {
                                val initedValueVar = initedVarInfo.funValueVar
                                asmInvoke(asmCheckCaster<FunValue>(initedValueVar), FunValue::ini.setter, asmPusher(false))
                            }
                        }
                    }
                }
            }, {
                with(newInstanceWriter) {
                    stmt.falseBlock.forEach { visitStmt(genCtx, it, true) } //NOTE: URC is ignored... we are in true/false block
                }
            })
        }
        // Balances the push made before the branches, so every statement generated inside either
        // branch runs with this condition series on the CommonDeps stack.
        asmInvoke(genCtx.varCommonDeps, CommonDeps::pop, conditionSeriesVar, popResult = true)
    }
}
