package com.fenvetro.dxsp.dxscript.backend

import com.fenvetro.dxsp.IniValue
import com.fenvetro.dxsp.IniValues
import com.fenvetro.dxsp.KotlinAsmBasedCompiler
import com.fenvetro.dxsp.MethodValue
import com.fenvetro.dxsp.MethodWriterWrapper
import com.fenvetro.dxsp.ScriptInit
import com.fenvetro.dxsp.Series
import com.fenvetro.dxsp.asmArr
import com.fenvetro.dxsp.asmCheckCaster
import com.fenvetro.dxsp.asmFieldGetter
import com.fenvetro.dxsp.asmFieldSet
import com.fenvetro.dxsp.asmInvoke
import com.fenvetro.dxsp.asmInvoker
import com.fenvetro.dxsp.asmLoadValue
import com.fenvetro.dxsp.asmPusher
import com.fenvetro.dxsp.asmRawEnumPusher
import com.fenvetro.dxsp.asmStaticInvoke
import com.fenvetro.dxsp.asmVar
import com.fenvetro.dxsp.dxscript.dir.DirContext
import com.fenvetro.dxsp.dxscript.dir.DirExpr
import com.fenvetro.dxsp.dxscript.verify.type
import com.fenvetro.dxsp.type.ArrType
import com.fenvetro.dxsp.type.EnumTypeImpl
import com.fenvetro.dxsp.type.PrimType
import com.fenvetro.dxsp.type.ValueType
import org.objectweb.asm.Type

class ScriptClassBytecodeGenerator : KotlinAsmBasedCompiler() {

    /**
     * Emits an array expression that is not resolved pure: every item gets its own series field
     * with an offset relative to the array's output series, which is stored in its own field.
     */
    private fun MethodWriterWrapper.visitArr(
        genCtx: GenCtx,
        expr: DirExpr.Arr<DirContext>,
        isUrc: Boolean
    ): ExprInfo {
        // Resolved pure arrays need no per-item series or offsets, so they go through the simpler
        // path.
        if (expr.a.type.purity.isResolvedPure) {
            return visitPureArr(genCtx, expr, isUrc)
        }

        val fieldId = genCtx.nextCmpFieldId
        // The trailing "$" keeps item field names apart from each other and from the "arr" output
        // field when the index is appended.
        val itemBaseName = "arrItem" + fieldId + "$"
        val outFieldName = "arr$fieldId"

        val iniVars = expr.items.mapIndexed { i, item ->
            val onStack = visitValueExpr(genCtx, item, isUrc)
            asmVar(onStack, itemBaseName + i)
        }
        val arrOfsName = "arrValOfs$fieldId"
        val isUnderRtCondiPusher = makeUnderRtCondiPusher(genCtx, isUrc)
        val iniVarPusher = MethodValue.Pusher {
            asmArr(Type.getType(IniValue::class.java), iniVars)
        }
        // The output offset is computed from all item initial values at once, so every item must
        // be visited before the array series is created.
        val outOfsVar = asmVar(
            asmStaticInvoke<IniValues>(IniValues::arrValOfs, isUnderRtCondiPusher, iniVarPusher),
            arrOfsName
        )
        val arrType = expr.a.type.valueType as ArrType
        val arrItemType = arrType.itemType
        // Only primitive and enum item types can describe the array type; any other item type
        // stops generation here.
        val arrItemTypePusher = when {
            arrItemType.isPrim -> asmRawEnumPusher(arrItemType as PrimType)
            arrItemType.isEnum -> asmInvoker(
                genCtx.varInit,
                ScriptInit::enumType,
                asmPusher(Type.getType((arrItemType as EnumTypeImpl).enumClass))
            )
            else -> error("unsupported array item type: $arrItemType")
        }
        val regionPusher = asmPusher(expr.region, genCtx)

        val arrTypePusher = asmInvoker(
            genCtx.varInit,
            ScriptInit::arrType,
            asmCheckCaster<ValueType>(arrItemTypePusher),
            asmPusher(arrType.size)
        )

        val outVar = asmVar(
            asmInvoke(genCtx.varInit, ScriptInit::arrSeries, arrTypePusher, outOfsVar, regionPusher),
            outFieldName
        )

        asmFieldSet(
            genCtx.varCompInst,
            outFieldName,
            outVar
        )
        // Both the output and item series are added to runtime series fields as well as plain
        // fields, so they are tracked beyond being stored on the instance.
        genCtx.compCtx.fields.add(outFieldName to SERIES_ASM_TYPE)
        genCtx.compCtx.runtimeSeriesFields.add(outFieldName)

        // Offsets are plain int fields on the instance, so they are registered with the primitive
        // int type rather than as series fields.
        val primIntAsmType = Type.getType(INT_CLASS)
        val seriesAndOfsVarNames = iniVars.map { iniVar ->
            val seriesVarName = iniVar.name!!
            val seriesVar = asmVar(asmInvoke(genCtx.varInit, ScriptInit::itemSeries, iniVar), seriesVarName)
            asmFieldSet(
                genCtx.varCompInst,
                seriesVarName,
                seriesVar
            )

            genCtx.compCtx.fields.add(seriesVarName to SERIES_ASM_TYPE)
            genCtx.compCtx.runtimeSeriesFields.add(seriesVarName)

            // The "$ofs" suffix ties each offset field to its item series field by name, so the
            // getters below can find both from one pair.
            val ofsVarName = seriesVarName + "\$ofs"
            // offset of the item series relative to the array's output offset
            val ofs = asmVar(asmInvoke(seriesVar, Series::ofs) - outOfsVar, ofsVarName)
            asmFieldSet(
                genCtx.varCompInst,
                ofsVarName,
                ofs
            )
            genCtx.compCtx.fields.add(ofsVarName to primIntAsmType)
            // Binding each item series to the output series with its offset links the item to the
            // array at init time.
            asmInvoke(
                genCtx.varInit,
                ScriptInit::bindArrItem,
                seriesVar,
                outVar,
                ofs
            )

            seriesVarName to ofsVarName
        }

        // Item values are read back through instance fields on the runtime wrapper, not the init
        // locals, because the array is rebuilt on each evaluation after init has finished.
        val arrItemAsmType = getArrItemAsmType(arrItemType, expr.region)
        val w = genCtx.compCtx.wrapper
        val arrItemValPushers = when {
            arrItemType.isNum -> seriesAndOfsVarNames.map { (seriesVarName, ofsVarName) ->
                val provider =
                    w.asmFieldGetter<Series>(seriesVarName)
                w.asmInvoker(
                    provider,
                    Series::getNum,
                    w.asmFieldGetter(ofsVarName, primIntAsmType)
                )
            }

            arrItemType.isBool -> seriesAndOfsVarNames.map { (seriesVarName, ofsVarName) ->
                val provider =
                    w.asmFieldGetter<Series>(seriesVarName)
                w.asmInvoker(
                    provider,
                    Series::getBool,
                    w.asmFieldGetter(ofsVarName, primIntAsmType)
                )
            }

            // Strings and enums share the object getter; only numbers and booleans have primitive
            // getters.
            arrItemType.isStr || arrItemType.isEnum -> seriesAndOfsVarNames.map { (seriesVarName, ofsVarName) ->
                val provider =
                    w.asmFieldGetter<Series>(seriesVarName)
                w.asmInvoker(
                    provider,
                    Series::getObj,
                    w.asmFieldGetter(ofsVarName, primIntAsmType)
                )
            }

            else -> error("unexpected array type: $arrItemType")
        }

        val arrPusher = MethodValue.Pusher {
            w.asmArr(arrItemAsmType, arrItemValPushers)
        }
        w.asmInvoke(
            w.asmFieldGetter<Series>(outFieldName),
            Series::setArr,
            arrPusher
        )

        // The expression's value is the output series created at init, not the array assembled in
        // the runtime step.
        return ExprInfo.Value(asmLoadValue(outVar))
    }

}
