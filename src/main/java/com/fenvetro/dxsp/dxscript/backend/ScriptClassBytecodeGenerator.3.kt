package com.fenvetro.dxsp.dxscript.backend

import com.fenvetro.dxsp.AsmBasedCompiler
import com.fenvetro.dxsp.KotlinAsmBasedCompiler
import com.fenvetro.dxsp.IniValues
import com.fenvetro.dxsp.MethodWriterWrapper
import com.fenvetro.dxsp.Symbol
import com.fenvetro.dxsp.asmCheckCaster
import com.fenvetro.dxsp.asmFieldGetter
import com.fenvetro.dxsp.asmFieldSet
import com.fenvetro.dxsp.asmIfCmp
import com.fenvetro.dxsp.asmInvoke
import com.fenvetro.dxsp.asmInvoker
import com.fenvetro.dxsp.asmLT
import com.fenvetro.dxsp.asmPusher
import com.fenvetro.dxsp.asmRawEnumPusher
import com.fenvetro.dxsp.asmStaticInvoke
import com.fenvetro.dxsp.asmType
import com.fenvetro.dxsp.asmVar
import com.fenvetro.dxsp.scriptException
import com.fenvetro.dxsp.dxscript.LiftedFun
import com.fenvetro.dxsp.dxscript.dir.DirContext
import com.fenvetro.dxsp.dxscript.dir.DirExpr
import com.fenvetro.dxsp.dxscript.verify.type
import com.fenvetro.dxsp.type.EnumType
import com.fenvetro.dxsp.type.PrimType

internal class ScriptClassBytecodeGenerator(
    private val fn: LiftedFun
) : KotlinAsmBasedCompiler() {

    // def symbol -> value info
    private val valueInfoByDefSymbol: MutableMap<Symbol, ValueInfo> = mutableMapOf()

    /**
     * Declares a backing series only for symbols that are recursive or deferred; any other symbol
     * returns early with no field, no series and no map entry.
     */
    private fun MethodWriterWrapper.visitDeclaration(
        genCtx: GenCtx,
        defSymbol: Symbol,
        defaultExpr: DirExpr<DirContext>?,
        isUrc: Boolean
    ) {
        val isRecursive = defSymbol in fn.recursiveDefSymbols
        val isDeferred = defSymbol in fn.deferredIniDefSymbols

        if (!isRecursive && !isDeferred) return

        val name = defSymbol.name
        val jName = AsmBasedCompiler.javify(name)
        val seriesType = fn.getDeclarationType(defSymbol)

        val typePusher = when (seriesType) {
            is PrimType -> asmRawEnumPusher(seriesType)
            is EnumType -> asmInvoker(
                genCtx.varInit,
                DxCompInitializer::seriesTypeOf,
                asmPusher(seriesType.enumClass.asmType)
            )

            else -> throw scriptException("unexpected series type: $seriesType", defSymbol.region)
        }

        // Primitive types push their enum constant directly, while enum types ask the initializer
        // for a series type built from the enum class; any other type throws at the symbol's
        // source region.
        val declareSeriesVar = asmVar("$jName\$series") {
            asmInvoke(genCtx.varInit, DxCompInitializer::declareSeries, typePusher, asmPusher(defSymbol.region, genCtx))
        }

        // The series starts out marked uninitialized; nothing in this method sets it back to true.
        asmInvoke(declareSeriesVar, DxSeries::initialized.setter, asmPusher(false))

        valueInfoByDefSymbol[defSymbol] = ValueInfo.Value(declareSeriesVar)

        // The field prefix records why the series exists; `nextCmpFieldId` gives each field a
        // distinct suffix, so two declarations never share a field name.
        val nextSeriesFieldName = (if (isRecursive) "recursive" else "deferred") + "\$" + genCtx.nextCmpFieldId

        genCtx.compCtx.fields += (nextSeriesFieldName to SERIES_ASM_TYPE)
        genCtx.compCtx.runtimeSeriesFields += nextSeriesFieldName

        genCtx.funDeclaredSeriesFieldNames[defSymbol] = nextSeriesFieldName

        asmFieldSet(genCtx.varCompInst, nextSeriesFieldName, declareSeriesVar)

        // A default is wired only for recursive symbols; a deferred symbol with a default
        // expression gets the series and field but no default binding.
        if (defaultExpr != null && isRecursive) {
            val defaultExprVar = asmPusher {
                when (val visited = visitExpr(genCtx, defaultExpr, isUrc)) {
                    is ExprInfo.Value -> visited.returns
                }
            }

            val defaultSeriesVar = asmVar("$jName\$default") {
                asmInvoke(genCtx.varInit, DxCompInitializer::defaultSeries, defaultExprVar)
            }

            asmStaticInvoke<IniValues>(
                IniValues::bindDefault,
                defaultSeriesVar,
                asmInvoker(declareSeriesVar, DxSeries::iniValues)
            )

            val offsetPusher = asmInvoker(asmCheckCaster<DxDefaultSeries>(defaultSeriesVar), DxDefaultSeries::offset)

            asmInvoke(genCtx.varInit, DxCompInitializer::setDefaultOffset, defaultSeriesVar, declareSeriesVar, offsetPusher)

            // The default series takes a fresh id, so its field name never collides with the
            // declared series field.
            val defaultSeriesName = "default\$" + genCtx.nextCmpFieldId

            genCtx.compCtx.fields += (defaultSeriesName to SERIES_ASM_TYPE)
            genCtx.compCtx.runtimeSeriesFields += defaultSeriesName

            asmFieldSet(genCtx.varCompInst, defaultSeriesName, defaultSeriesVar)

            // Reads back the field name stored for this symbol above, so the lookup always
            // succeeds here and the `!!` cannot fail.
            val declaredSeriesName = genCtx.funDeclaredSeriesFieldNames[defSymbol]!!

            with(genCtx.compCtx.wrapper) {
                val tickValuePusher = genCtx.compCtx.varCurrentTick
                val seriesInitTicksPusher = asmInvoker(asmFieldGetter<DxSeries>(declaredSeriesName), DxSeries::initTicks)

                // while the current tick is before the declared series' init ticks, copy from the default series
                asmIfCmp(tickValuePusher asmLT seriesInitTicksPusher) {
                    genCopier(defaultExpr.a.type.valueType, declaredSeriesName, defaultSeriesName)
                }
            }
        }
    }

}
