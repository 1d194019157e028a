package com.fenvetro.dxsp.compiler.jreflect

import com.fenvetro.dxsp.ElementSource
import com.fenvetro.dxsp.IniValues
import com.fenvetro.dxsp.KotlinAsmBasedCompiler
import com.fenvetro.dxsp.MethodValue
import com.fenvetro.dxsp.MethodWriterWrapper
import com.fenvetro.dxsp.asmInvoke
import com.fenvetro.dxsp.asmInvoker
import com.fenvetro.dxsp.asmLoadValue
import com.fenvetro.dxsp.asmNumCaster
import com.fenvetro.dxsp.asmPusher
import com.fenvetro.dxsp.asmStaticInvoke
import com.fenvetro.dxsp.asmVar
import com.fenvetro.dxsp.type.FunTypeImpl
import org.objectweb.asm.Type

class JvmReflectElementSource : ElementSource {

    private class JvmReflectCompilerImpl : KotlinAsmBasedCompiler() {

        private fun MethodWriterWrapper.genNewInstanceBody(
            srcMeta: ReflectMeta,
            ctxParam: MethodValue.Param,
            initVar: MethodValue.Local,
            regionVar: MethodValue.Local,
            funType: FunTypeImpl,
            outNames: List<String>,
            inValueVars: ArrayList<MethodValue.Local>,
            varNamePrefix: String,
        ): GenBodyResult {
            val paramConfigs = srcMeta.params
            val funParams = funType.params

            // Create local vars for the input values: series for non-const params, plain values for const ones
            val inVars = funParams.mapTo(ArrayList()) { param ->
                val inType = param.type
                val inValueVar = inValueVars[param.index]
                val config = paramConfigs[param.index]
                asmVar(varNamePrefix + "in\$" + param.nameOrIndex) {
                    when {
                        // Non-const params read a series from the init context; const params are
                        // unwrapped once by their declared type.
                        !param.isConst -> asmInvoke(initVar, InitContext::inputSeries, inValueVar)
                        inType.isNum -> asmStaticInvoke<IniValues>(IniValues::constNum, inValueVar)
                        inType.isBool -> asmStaticInvoke<IniValues>(IniValues::constBool, inValueVar)
                        inType.isStr -> asmStaticInvoke<IniValues>(IniValues::constStr, inValueVar)
                        else -> asmStaticInvoke<IniValues>(IniValues::constObj, inValueVar)
                            .asmCheckCast(config.targetAsmType)
                    }
                }
            }

            val outOffsetVar = asmVar(varNamePrefix + "outOfs") {
                val isUnderRtCondiPusher = asmInvoker(ctxParam, ExecContext::isUnderRtCondi)
                // Pushes the array of the input values
                val inValueArrPusher = asmPusher {
                    asmObjectArray(ctxParam, inValueVars)
                }
                asmStaticInvoke<IniValues>(IniValues::outOffset, isUnderRtCondiPusher, inValueArrPusher)
            }

            // Offset of every non-const input relative to the output offset, keyed by param index
            val inOffsetVars = funParams.filterNot { it.isConst }.associateBy({ it.index }) { p ->
                asmVar(varNamePrefix + "inOfs\$" + p.nameOrIndex) {
                    // Input offsets are stored relative to the shared output offset, so a target
                    // series built over an input sees it aligned with the outputs.
                    asmInvoke(inVars[p.index], OffsetSeries::offset) - outOffsetVar
                }
            }

            val outVars = outNames.associateWith { outName ->
                asmVar(varNamePrefix + "out\$" + outName) {
                    val typeValue = asmInvoker(ctxParam, ExecContext::typeValue, asmPusher(outName))
                    asmCreateOffsetSeries(initVar, typeValue, outOffsetVar, regionVar)
                }
            }

            // Copy the input history into every output series
            for (param in funParams) {
                if (param.isConst)
                    continue

                val paramIndex = param.index
                // Every non-const param must carry a history size; a missing one is treated as a
                // broken meta and fails code generation here.
                val inSize = srcMeta.params[paramIndex].size ?: error("Non-const params must have size")
                // Present by construction: inOffsetVars holds an entry for exactly the non-const
                // params, and const ones were skipped above.
                val inOffsetVar = inOffsetVars[paramIndex]!!

                val shiftPusher: MethodValue = when (inSize) {
                    is ReflectHistorySize.Const -> {
                        // A history of N bars ends N-1 bars back, so the copy shift is the input
                        // offset minus N-1; for N = 5 and an input offset of 10 the shift is 6.
                        val constOfs = inSize.value - 1
                        // For a size of 1 the shift equals the input offset itself, so the
                        // existing local is reused with no subtraction.
                        if (constOfs == 0) inOffsetVar
                        else asmPusher { asmLoadValue(inOffsetVar) - asmPusher(constOfs) }
                    }
                    is ReflectHistorySize.Param -> {
                        // The history length comes from another param's runtime value, which is
                        // narrowed to int before being subtracted from the input offset.
                        val sizeParam = funType.getParam(inSize.fromParam)!!
                        val inShift = asmNumCaster(inVars[sizeParam.index], Type.INT_TYPE)
                        asmPusher { asmLoadValue(inOffsetVar) - inShift }
                    }
                }

                // The same input history is copied into every output, so each output series can
                // see it at the same shift.
                for (outName in outNames) {
                    asmInvoke(initVar, InitContext::copyHistory, inVars[paramIndex], outVars[outName]!!, shiftPusher)
                }
            }

            val paramTargetVars = funParams.mapTo(ArrayList(funParams.size)) { param ->
                val paramIndex = param.index
                val inVar = inVars[paramIndex]
                val paramValue =
                    if (param.isConst) inVar
                    else offsetSeriesCreator(inVar, inOffsetVars[paramIndex]!!)
                asmVar(paramValue, varNamePrefix + "tgt\$" + param.nameOrIndex)
            }

            val resultTargetVars = LinkedHashMap<String, MethodValue.Local>()
            for (outName in outNames) {
                val outVar = outVars[outName]!!
                // Outputs are wrapped at offset zero because the output series were already
                // created at the output offset.
                val targetValue = offsetSeriesCreator(outVar, asmPusher(0))
                val targetVar = asmVar(targetValue, varNamePrefix + "tgt\$" + outName)
                resultTargetVars[outName] = targetVar
            }

            // Output series, param targets and result targets are returned in param order and
            // output-name order.
            return GenBodyResult(outVars, paramTargetVars, resultTargetVars)
        }
    }
}
