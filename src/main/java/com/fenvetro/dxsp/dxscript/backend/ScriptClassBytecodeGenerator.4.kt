package com.fenvetro.dxsp.dxscript.backend

import com.fenvetro.dxsp.AsmBasedCompiler
import com.fenvetro.dxsp.IniValues
import com.fenvetro.dxsp.KotlinAsmBasedCompiler
import com.fenvetro.dxsp.MethodWriterWrapper
import com.fenvetro.dxsp.Series
import com.fenvetro.dxsp.Symbol
import com.fenvetro.dxsp.asmCheckCast
import com.fenvetro.dxsp.asmCheckCaster
import com.fenvetro.dxsp.asmFieldGetter
import com.fenvetro.dxsp.asmFieldSet
import com.fenvetro.dxsp.asmGE
import com.fenvetro.dxsp.asmIfCmp
import com.fenvetro.dxsp.asmInvoke
import com.fenvetro.dxsp.asmInvoker
import com.fenvetro.dxsp.asmPusher
import com.fenvetro.dxsp.asmStaticInvoke
import com.fenvetro.dxsp.asmVar
import com.fenvetro.dxsp.dxscript.LiftedFun
import com.fenvetro.dxsp.dxscript.dir.DirContext
import com.fenvetro.dxsp.dxscript.dir.DirExpr
import com.fenvetro.dxsp.dxscript.verify.getType

class ScriptClassBytecodeGenerator(val fn: LiftedFun) : KotlinAsmBasedCompiler() {

    private val valueInfoByDefSymbol = mutableMapOf<Symbol, ValueInfo>()

    private fun MethodWriterWrapper.visitAssignment(
        genCtx: GenCtx,
        iniSymbol: Symbol,
        expr: DirExpr<DirContext>,
        isUrc: Boolean
    ) {
        val name = iniSymbol.name
        val jName = AsmBasedCompiler.javify(name)

        val defSymbol = fn.getDefSymbolByIniSymbol(iniSymbol)

        val isRecursive = fn.recursiveDefSymbols.contains(defSymbol)
        val isDeferred = fn.deferredIniDefSymbols.contains(defSymbol)

        // recursive or deferred values are kept in series fields of the script
        if (isRecursive || isDeferred) {
            val exprValuePusher = asmPusher {
                when (val info = visitExpr(genCtx, expr, isUrc)) {
                    is ExprInfo.Value -> info.returns
                }
            }

            // The running id from genCtx makes each series field name unique, so two assignments
            // to the same name in one script get different fields and do not collide.
            val namePrefix = "$jName\$${genCtx.nextCmpFieldId}"
            val initSeriesSymbolName = "$namePrefix\$init"

            // declare initSeriesVar
            val initSeriesVar = asmVar(initSeriesSymbolName) {
                asmInvoke(genCtx.varInit, ModificationPusher::initSeries, exprValuePusher)
            }
            asmStaticInvoke<IniValues>(IniValues::checkIniValue, initSeriesVar, asmPusher(expr.region, genCtx))

            // The declared value must have been recorded in valueInfoByDefSymbol by an earlier
            // assignment to this def symbol, since it is looked up rather than created here.
            val declaredValueVar = when (val declaredVarInfo = getValueInfo(defSymbol)) {
                is ValueInfo.Value -> declaredVarInfo.funValueVar
            }

            // declaredSeriesVar: the declared value cast to Series
            val declaredSeriesVar = asmVar("$namePrefix\$decl") {
                asmCheckCast<Series>(declaredValueVar)
            }
            // The declared value is marked as a declared series before the init series is stored
            // as a field or linked to it.
            asmInvoke(declaredSeriesVar, Series::declareSeries.setter, asmPusher(true))

            // declare a property in script
            genCtx.compCtx.fields.add(initSeriesSymbolName to SERIES_ASM_TYPE)
            genCtx.compCtx.runtimeSeriesFields.add(initSeriesSymbolName)
            asmFieldSet(genCtx.varCompInst, initSeriesSymbolName, initSeriesVar)

            // Every recursive or deferred def symbol must already have a declared series field;
            // the !! fails here if one was not registered.
            val declaredSeriesName = genCtx.funDeclaredSeriesFieldNames[defSymbol]!!

            when {
                isRecursive -> {
                    // init recursive series
                    asmInvoke(
                        genCtx.varInit,
                        ModificationPusher::initInitSeriesRecursive,
                        declaredSeriesVar,
                        initSeriesVar,
                        genCtx.varCommonDeps
                    )

                    with(genCtx.compCtx.wrapper) {
                        val tickValuePusher = genCtx.compCtx.varCurrentTick
                        val seriesInitTicksPusher =
                            asmInvoker(asmFieldGetter<Series>(declaredSeriesName), Series::initTicks)

                        // copy once the current tick reaches the series' init ticks
                        asmIfCmp(tickValuePusher.asmGE(seriesInitTicksPusher)) {
                            genCopier(
                                exprType = fn.getDeclarationType(defSymbol),
                                declaredSeriesName = declaredSeriesName,
                                initSeriesName = initSeriesSymbolName
                            )
                        }
                    }
                }
                isDeferred -> {
                    // init deferred series
                    asmInvoke(
                        genCtx.varInit,
                        ModificationPusher::initInitSeriesDeferred,
                        genCtx.varCommonDeps,
                        declaredSeriesVar
                    )

                    // The init series is cast to Series again because the offset is read from the
                    // init series itself and handed to deferInitSeries.
                    val offsetPusher = asmInvoker(asmCheckCaster<Series>(initSeriesVar), Series::offset)
                    asmInvoke(
                        genCtx.varInit,
                        ModificationPusher::deferInitSeries,
                        initSeriesVar,
                        declaredSeriesVar,
                        offsetPusher
                    )

                    // Unlike the recursive case, the deferred copy is generated with no tick guard
                    // and takes its type from the expression, not from the declaration.
                    genCtx.compCtx.wrapper.genCopier(
                        exprType = getType(expr.a).valueType,
                        declaredSeriesName = declaredSeriesName,
                        initSeriesName = initSeriesSymbolName
                    )
                }
            }
        } else {
            // Plain values stay in a local variable and are recorded under their def symbol, so a
            // later assignment can find them through getValueInfo.
            when (val info = visitExpr(genCtx, expr, isUrc)) {
                is ExprInfo.Value -> {
                    val funValueVar = asmVar(info.returns, jName)

                    asmStaticInvoke<IniValues>(IniValues::checkIniValue, funValueVar, asmPusher(expr.region, genCtx))

                    valueInfoByDefSymbol[defSymbol] = ValueInfo.Value(funValueVar)
                }
            }
        }
    }
}
