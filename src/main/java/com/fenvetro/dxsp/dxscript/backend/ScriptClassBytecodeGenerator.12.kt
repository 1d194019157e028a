package com.fenvetro.dxsp.dxscript.backend

import com.fenvetro.dxsp.AsmBasedCompiler
import com.fenvetro.dxsp.IniValue
import com.fenvetro.dxsp.IniValues
import com.fenvetro.dxsp.KotlinAsmBasedCompiler
import com.fenvetro.dxsp.MethodValue
import com.fenvetro.dxsp.MethodWriterWrapper
import com.fenvetro.dxsp.ScriptBackingMethod
import com.fenvetro.dxsp.Symbol
import com.fenvetro.dxsp.asmArr
import com.fenvetro.dxsp.asmCheckCaster
import com.fenvetro.dxsp.asmFieldGetter
import com.fenvetro.dxsp.asmFieldSet
import com.fenvetro.dxsp.asmGE
import com.fenvetro.dxsp.asmIfCmp
import com.fenvetro.dxsp.asmInterfaceInvoker
import com.fenvetro.dxsp.asmInvoke
import com.fenvetro.dxsp.asmInvoker
import com.fenvetro.dxsp.asmLoadValue
import com.fenvetro.dxsp.asmNumCaster
import com.fenvetro.dxsp.asmPusher
import com.fenvetro.dxsp.asmStaticInvoke
import com.fenvetro.dxsp.asmType
import com.fenvetro.dxsp.asmVar
import com.fenvetro.dxsp.overloaded
import com.fenvetro.dxsp.compiler.jreflect.ReflectHistorySize
import com.fenvetro.dxsp.dxscript.dir.DirContext
import com.fenvetro.dxsp.dxscript.dir.DirExpr
import com.fenvetro.dxsp.source.SourceCodeRegion
import com.fenvetro.dxsp.type.FunTypeImpl
import com.fenvetro.dxsp.type.ValueType
import org.objectweb.asm.Type
import org.objectweb.asm.commons.GeneratorAdapter

class ScriptClassBytecodeGenerator : KotlinAsmBasedCompiler() {
    private val isPrefetchAlignMode = false

    private fun MethodWriterWrapper.visitMethodBackedFunctionCall(
        genCtx: GenCtx,
        depFunType: FunTypeImpl,
        depBackingMethod: ScriptBackingMethod,
        callsiteSymbol: Symbol,
        indexedArgs: Map<Int, DirExpr.Arg<DirContext>>,
        exprRegion: SourceCodeRegion,
        isUrc: Boolean
    ): ExprInfo {
        val depParams = depFunType.params

        val depName = callsiteSymbol.name
        val jDepName = AsmBasedCompiler.javify(depName)
        // Every name generated for this call site shares this prefix, and the counter value keeps
        // two calls to the same function from colliding on local or field names.
        val namePrefix = "$jDepName\$${genCtx.nextCmpFieldId}\$"

        // 0.1. Allocate input values.
        val depInValues = indexedArgs.mapValues { (paramIndex, arg) ->
            asmVar("$namePrefix\$val\$$paramIndex") {
                // The argument is visited exactly once and stored in a local, so later steps reuse
                // that local and never emit the argument's code again.
                when (val visitedArg = visitExpr(genCtx, arg.expr, isUrc)) {
                    is ExprInfo.Value -> visitedArg.returns
                }
            }
        }

        // 0.2 Ranges, param types, offs for parent's incoming values
        val depSrcInfo = depBackingMethod.reflectMeta
        val paramConfigs = depSrcInfo.params
        // 1. Wrap parent's incoming values
        val inVars = depParams.mapTo(ArrayList()) { depParam ->
            val inType: ValueType = depParam.type
            // Non-const params are wrapped through the script init's recent value; const params
            // are unwrapped by their value type, and any other type is cast to the param's target
            // type.
            val isNonPure = !depParam.isConst

            val inValueVar = depInValues[depParam.index]!!
            val config = paramConfigs[depParam.index]

            val varName = "$namePrefix" + "in$" + depParam.nameOrIndex

            asmVar(varName) {
                when {
                    isNonPure -> asmInvoke(genCtx.varInit, ScriptInit::recentValue, inValueVar)

                    inType.isNum -> asmStaticInvoke<IniValues>(IniValues::numValue, inValueVar)

                    inType.isBool -> asmStaticInvoke<IniValues>(IniValues::boolValue, inValueVar)

                    inType.isStr -> asmStaticInvoke<IniValues>(
                        overloaded<(IniValue) -> String>(IniValues::strValue),
                        inValueVar
                    )

                    else -> asmStaticInvoke<IniValues>(IniValues::objValue, inValueVar)
                        .asmCheckCast(config.targetAsmType)
                }
            }
        }

        // 2.1. Get out values offset.
        val outOfsName = "$namePrefix" + "outOfs"
        val outOffsetVar: MethodValue.Local = asmVar(outOfsName) {
            val isUnderRtCondiPusher = makeUnderRtCondiPusher(genCtx, isUrc)
            val inValueArrPusher = asmPusher {
                val inValueVars = depParams.map { depInValues[it.index]!! }
                asmArr(IniValue::class.java.asmType, inValueVars)
            }
            // The out offset is computed from all input values, in parameter order, together with
            // the runtime-condition flag.
            asmStaticInvoke<IniValues>(IniValues::calcOfsIn, isUnderRtCondiPusher, inValueArrPusher)
        }

        // 2.2. Get offs in
        val nonConstDepParams = depParams.filterNot { it.isConst }
        val inOffsetVars: Map<Int, MethodValue.Local> = nonConstDepParams.associateBy({ it.index }) { p ->
            val inOffsetName = "$namePrefix" + "inOfs$" + p.nameOrIndex
            asmVar(inOffsetName) {
                // The in-offset is taken relative to the call's out offset; with ofsIn 7 and
                // outOfs 3 the param reads at offset 4.
                asmInvoke(inVars[p.index], IniValue::ofsIn) - outOffsetVar
            }
        }

        // 3. Allocate out value
        val depOutTypeVar = asmVar("$namePrefix" + "out\$type") {
            val depVar = genCtx.getDepFunIniClosureVar(callsiteSymbol)
            asmInvoke(depVar, DependentFunIniClosure::ret)
        }

        val regionPusher = asmPusher(exprRegion, genCtx)

        val outValueVarName = "$namePrefix" + "out"
        val outVar = asmVar(outValueVarName) {
            asmCreateOffsetSeries(genCtx.varInit, depOutTypeVar, outOffsetVar, regionPusher)
        }

        // 4. Calc in offsets
        for (param in nonConstDepParams) {
            val paramIndex = param.index
            // Only non-const params reach this loop, and each must declare a size; a missing size
            // fails generation here instead of emitting code without a shift.
            val inSize = depSrcInfo.params[paramIndex].size ?: error("Non-const params must have size")
            val inOffsetVar = inOffsetVars[paramIndex]!!
            val shiftPusher: MethodValue = when (inSize) {
                is ReflectHistorySize.Const -> {
                    // History size N covers offsets 0..N-1, so the input is shifted by N - 1; with
                    // N = 5 the shift is 4, and with N = 1 no shift is pushed and the offset is
                    // used as is.
                    val constOfs = inSize.value - 1
                    if (constOfs == 0) {
                        inOffsetVar
                    } else {
                        // Input offset shifted by the constant history size.
                        asmPusher {
                            val type = asmLoadValue(inOffsetVar)
                            genAdapter.push(constOfs)
                            genAdapter.math(GeneratorAdapter.ADD, type)
                            type
                        }
                    }
                }
                is ReflectHistorySize.Param -> {
                    val sizeParam = depFunType.getParam(inSize.fromParam)!!
                    val inVar = inVars[sizeParam.index]
                    val inShift = asmNumCaster(inVar, Type.INT_TYPE)
                    // Input offset shifted by the history size taken from another param.
                    asmPusher {
                        // The shift is inOfs + size - 1, read from the size param's value cast to
                        // int; with inOfs 2 and a size param of 10 the shift is 11.
                        val type = asmLoadValue(inOffsetVar)
                        asmLoadValue(inShift)
                        genAdapter.math(GeneratorAdapter.ADD, type)
                        genAdapter.push(1)
                        genAdapter.math(GeneratorAdapter.SUB, type)
                        type
                    }
                }
            }
            // Every non-const input is told its shift relative to the out series before any target
            // value is read, which is why this loop runs before target values are created.
            asmInvoke(genCtx.varInit, ScriptInit::setInOfs, inVars[paramIndex], outVar, shiftPusher)
        }

        // Create target values.
        val paramTargetVars = ArrayList<MethodValue.Local>(depParams.size)
        for (param in depParams) {
            val paramIndex = param.index
            val inVar = inVars[paramIndex]
            // Const params pass their wrapped value through unchanged; only non-const ones are
            // resolved against their in-offset.
            val targetValue: MethodValue = if (param.isConst) inVar else {
                asmInvoker(inVar, IniValue::targetValue, inOffsetVars[paramIndex]!!)
            }
            paramTargetVars += asmVar(targetValue, "$namePrefix" + "tgt$" + param.nameOrIndex)
        }
        val outTargetVarName = "$namePrefix" + "tgt$" + "out"
        val outTargetVar = asmVar(outTargetVarName) {
            // The out target is always read at offset 0.
            asmInvoke(outVar, IniValue::targetValue, asmPusher(0))
        }

        // Store target values in fields.
        paramTargetVars.forEachIndexed { index, paramTargetVar ->
            val paramTargetName = paramTargetVar.name!!
            val paramTargetType = paramTargetVar.type
            genCtx.compCtx.fields.add(paramTargetName to paramTargetType)

            // Only non-const params are recorded as runtime series fields; const ones are stored
            // as plain fields.
            if (!depParams[index].isConst) {
                genCtx.compCtx.runtimeSeriesFields.add(paramTargetName)
            }

            asmFieldSet(genCtx.varCompInst, paramTargetName, paramTargetVar)
        }

        genCtx.compCtx.fields.add(outTargetVarName to outTargetVar.type)
        // The out target is always a runtime series field, whatever the param kinds.
        genCtx.compCtx.runtimeSeriesFields.add(outTargetVarName)
        asmFieldSet(genCtx.varCompInst, outTargetVarName, outTargetVar)

        with(genCtx.compCtx.wrapper) {
            // While this flag is false, compute runs on every call; otherwise it runs only when
            // the current tick is at or past the out series' compute barrier.
            if (isPrefetchAlignMode) {
                val tickValuePusher = genCtx.compCtx.varCurrentTick
                val seriesComputeBarrierPusher = asmInterfaceInvoker(
                    asmCheckCaster<RuntimeSeries>(asmFieldGetter(outTargetVarName, outTargetVar.type)),
                    RuntimeSeries::computeBarrier
                )
                asmIfCmp(tickValuePusher.asmGE(seriesComputeBarrierPusher)) {
                    genBackedCallCompute(
                        genCtx,
                        depParams,
                        depSrcInfo,
                        paramTargetVars,
                        depFunType,
                        depName,
                        outTargetVarName,
                        outTargetVar
                    )
                }
            } else {
                genBackedCallCompute(genCtx, depParams, depSrcInfo, paramTargetVars, depFunType, depName, outTargetVarName, outTargetVar)
            }
        }

        // The call's value is the out series local, not the stored target field.
        return ExprInfo.Value(asmLoadValue(outVar))
    }
}
