package com.fenvetro.dxsp.dxscript.backend

import com.fenvetro.dxsp.IniValue
import com.fenvetro.dxsp.IniValues
import com.fenvetro.dxsp.KotlinAsmBasedCompiler
import com.fenvetro.dxsp.MethodValue
import com.fenvetro.dxsp.MethodWriterWrapper
import com.fenvetro.dxsp.ScriptInit
import com.fenvetro.dxsp.Series
import com.fenvetro.dxsp.asmArr
import com.fenvetro.dxsp.asmFieldGetter
import com.fenvetro.dxsp.asmFieldSet
import com.fenvetro.dxsp.asmIfElse
import com.fenvetro.dxsp.asmInvoke
import com.fenvetro.dxsp.asmInvoker
import com.fenvetro.dxsp.asmLoadValue
import com.fenvetro.dxsp.asmPusher
import com.fenvetro.dxsp.asmStaticInvoke
import com.fenvetro.dxsp.asmType
import com.fenvetro.dxsp.asmVar
import com.fenvetro.dxsp.minus
import com.fenvetro.dxsp.scriptException
import com.fenvetro.dxsp.dxscript.dir.DirContext
import com.fenvetro.dxsp.dxscript.dir.DirExpr
import com.fenvetro.dxsp.dxscript.verify.type
import com.fenvetro.dxsp.type.AnyType
import com.fenvetro.dxsp.type.ClassTypeImpl
import com.fenvetro.dxsp.type.EnumTypeImpl
import com.fenvetro.dxsp.type.PrimType
import org.objectweb.asm.Type

class ScriptClassBytecodeGenerator : KotlinAsmBasedCompiler() {

    private fun MethodWriterWrapper.visitIf(genCtx: GenCtx, expr: DirExpr.If<DirContext>, isUrc: Boolean): ExprInfo {
        // A condition with resolved-pure purity takes the pure path and never reaches the series
        // and offset fields built below.
        if (expr.a.type.purity.isResolvedPure) { // pure if
            return visitPureIf(genCtx, expr, isUrc)
        }

        // One id is shared by all fields of this if-expression, so the ini, series and offset
        // names of the condition and both branches cannot clash with another non-pure if in the
        // same class.
        val cmpFieldId = genCtx.nextCmpFieldId
        val ifSuffixes = listOf("ifCondi", "ifTrue", "ifFalse")
        val (suffCondi, suffTrue, suffFalse) = ifSuffixes
        val iniFields = ifSuffixes.associateWith { "$it\$$cmpFieldId\$ini" }
        val seriesFields = ifSuffixes.associateWith { "$it\$$cmpFieldId" }
        val ofsFields = ifSuffixes.associateWith { "$it\$$cmpFieldId\$ofs" }
        val trueFieldName = seriesFields[suffTrue]!!
        val trueOfsFieldName = ofsFields[suffTrue]!!
        val falseFieldName = seriesFields[suffFalse]!!
        val falseOfsFieldName = ofsFields[suffFalse]!!
        val outFieldName = "ifOut$cmpFieldId"
        val valueType = expr.a.type.valueType
        val iniVars = HashMap<String, MethodValue>(3)

        // first, let's compile condition
        iniVars[suffCondi] = asmVar(iniFields[suffCondi]!!) { visitValueExpr(genCtx, expr.condi, isUrc) }

        val offsetType = Type.INT_TYPE
        // Captures the init-method writer before entering the runtime wrapper, so that the branch
        // argument initializers are still emitted into the init method. Only the select-and-copy
        // code goes into the runtime method.
        val newInstanceWriter = this
        // then, jump to 'false' or to 'true' compilation; the branch selection is emitted into the runtime method,
        // while the argument initialization stays in the current writer
        with(genCtx.compCtx.wrapper) {
            val condiPusher = asmInvoker(asmFieldGetter<Series>(seriesFields[suffCondi]!!), Series::getBool,
                asmFieldGetter(ofsFields[suffCondi]!!, offsetType))
            asmIfElse(condiPusher, {
                // compile 'true'
                with(newInstanceWriter) {
                    // The branch is compiled with isUrc set to true, whatever the outer flag is,
                    // because it is evaluated only under a runtime condition.
                    iniVars[suffTrue] = asmVar(iniFields[suffTrue]!!) { visitValueExpr(genCtx, expr.left, true) }
                }
                // This type check repeats the one in the false branch. Both branches must copy
                // through the same getter and setter pair, or the output series would be read
                // inconsistently.
                if (valueType.isBool) {
                    val outPusher = asmInvoker(asmFieldGetter<Series>(trueFieldName), Series::getBool,
                        asmFieldGetter(trueOfsFieldName, offsetType))
                    asmInvoke(asmFieldGetter<Series>(outFieldName), Series::setBool, outPusher)
                } else if (valueType.isNum) {
                    val outPusher = asmInvoker(asmFieldGetter<Series>(trueFieldName), Series::getNum,
                        asmFieldGetter(trueOfsFieldName, offsetType))
                    asmInvoke(asmFieldGetter<Series>(outFieldName), Series::setNum, outPusher)
                } else if (valueType.isStr || valueType.isEnum) {
                    val outPusher = asmInvoker(asmFieldGetter<Series>(trueFieldName), Series::getObj,
                        asmFieldGetter(trueOfsFieldName, offsetType))
                    asmInvoke(asmFieldGetter<Series>(outFieldName), Series::setObj, outPusher)
                } else {
                    // Only bool, num, str and enum outputs can be copied through a Series getter
                    // and setter here. The output series itself also accepts other types further
                    // down, but this copy step rejects them first.
                    throw scriptException("unsupported if-expression output type: $valueType", expr.region)
                }
                // end 'true' compilation
            }, {
                // compile 'false'
                with(newInstanceWriter) {
                    iniVars[suffFalse] = asmVar(iniFields[suffFalse]!!) { visitValueExpr(genCtx, expr.right, true) }
                }
                if (valueType.isBool) {
                    val outPusher = asmInvoker(asmFieldGetter<Series>(falseFieldName), Series::getBool,
                        asmFieldGetter(falseOfsFieldName, offsetType))
                    asmInvoke(asmFieldGetter<Series>(outFieldName), Series::setBool, outPusher)
                } else if (valueType.isNum) {
                    val outPusher = asmInvoker(asmFieldGetter<Series>(falseFieldName), Series::getNum,
                        asmFieldGetter(falseOfsFieldName, offsetType))
                    asmInvoke(asmFieldGetter<Series>(outFieldName), Series::setNum, outPusher)
                } else if (valueType.isStr || valueType.isEnum) {
                    val outPusher = asmInvoker(asmFieldGetter<Series>(falseFieldName), Series::getObj,
                        asmFieldGetter(falseOfsFieldName, offsetType))
                    asmInvoke(asmFieldGetter<Series>(outFieldName), Series::setObj, outPusher)
                } else {
                    throw scriptException("unsupported if-expression output type: $valueType", expr.region)
                }
                // end 'false' compilation
            })
        }

        // offset of the output series, derived from the ini values of condition and both branches
        val outOfsVar = asmVar("ifOut$cmpFieldId\$ofs") {
            // The outer isUrc flag feeds the offset computation, which is shared with the offset
            // of each argument.
            val isUnderRtCondiPusher = makeUnderRtCondiPusher(genCtx, isUrc)
            val iniVarPusher = asmPusher { asmArr(IniValue::class.asmType, iniVars.values) }
            // The output offset is the maximum over the condition, true and false ini values. This
            // lets every argument offset computed below be expressed relative to it.
            asmStaticInvoke(IniValues::maxOffset, isUnderRtCondiPusher, iniVarPusher)
        }
        val regionPusher = asmPusher(expr.region, genCtx)
        val outVar = asmVar(outFieldName) {
            val outTypeValue = when (valueType) {
                is PrimType -> asmPusher(valueType)
                is AnyType -> asmPusher(AnyType.ANY as Enum<*>)
                is EnumTypeImpl -> asmInvoker(genCtx.varInit, ScriptInit::enumType, asmPusher(valueType.enumClass.asmType))
                is ClassTypeImpl -> asmInvoker(genCtx.varInit, ScriptInit::classType, asmPusher(valueType.backingClass.asmType))
                else -> throw scriptException("unsupported type for non-pure if-expression: $valueType", expr.region)
            }
            asmCreateOffsetSeries(genCtx.varInit, outTypeValue, outOfsVar, regionPusher)
        }
        asmFieldSet(genCtx.varCompInst, outFieldName, outVar)
        // Registering the field is what declares it on the compiled class. Listing it in
        // runtimeSeriesFields marks it as a series that the runtime uses.
        genCtx.compCtx.fields += outFieldName to SERIES_ASM_TYPE
        genCtx.compCtx.runtimeSeriesFields += outFieldName

        // each argument gets its own series field and an offset field relative to the output series
        ifSuffixes.forEach { argName ->
            val seriesVarName = seriesFields[argName]!!
            val seriesVar = asmVar(seriesVarName) { asmInvoke(genCtx.varInit, ScriptInit::iniSeries, iniVars[argName]!!) }
            asmFieldSet(genCtx.varCompInst, seriesVarName, seriesVar)
            genCtx.compCtx.fields += seriesVarName to SERIES_ASM_TYPE
            genCtx.compCtx.runtimeSeriesFields += seriesVarName

            val ofsVarName = ofsFields[argName]!!
            // Each offset is stored relative to the output series: the argument's own series
            // offset minus the output offset. For example, an argument offset of 5 against an
            // output offset of 2 is stored as 3, and that field then indexes the argument series
            // at run time.
            val ofsVar = asmVar(ofsVarName) { asmInvoke(seriesVar, Series::offset) - outOfsVar }
            asmFieldSet(genCtx.varCompInst, ofsVarName, ofsVar)
            genCtx.compCtx.fields += ofsVarName to offsetType

            // Linking binds each argument series to the output series with its relative offset. It
            // runs after the field is stored, so the runtime field and the link describe the same
            // series.
            asmInvoke(genCtx.varInit, ScriptInit::linkOffsetSeries, seriesVar, outVar, ofsVar)
        }
        return ExprInfo.Value(asmLoadValue(outVar))
    }

}
