package com.fenvetro.dxsp.dxscript.backend

import com.fenvetro.dxsp.IniConst
import com.fenvetro.dxsp.KotlinAsmBasedCompiler
import com.fenvetro.dxsp.MethodValue
import com.fenvetro.dxsp.MethodWriterWrapper
import com.fenvetro.dxsp.asmCheckCaster
import com.fenvetro.dxsp.asmInvoker
import com.fenvetro.dxsp.asmNew
import com.fenvetro.dxsp.asmPusher
import com.fenvetro.dxsp.scriptException
import com.fenvetro.dxsp.dxscript.dir.DirContext
import com.fenvetro.dxsp.dxscript.dir.DirExpr
import com.fenvetro.dxsp.dxscript.verify.getType
import com.fenvetro.dxsp.source.SourceCodeRegion
import com.fenvetro.dxsp.type.ArrType
import com.fenvetro.dxsp.type.EnumType
import com.fenvetro.dxsp.type.EnumTypeImpl
import com.fenvetro.dxsp.type.PrimType
import com.fenvetro.dxsp.type.ValueType
import org.objectweb.asm.Type

internal class ScriptClassBytecodeGenerator(
    ruleName: String,
    preCompilationInfos: List<PreCompilationInfo>,
    private val symbolMapping: SymbolMapping,
    sources: List<Source>,
    cinfo: CallInfo,
    log: LogEx? = null
) : KotlinAsmBasedCompiler(ruleName, preCompilationInfos, sources, cinfo, log) {


    private fun MethodWriterWrapper.makeUnderRtCondiPusher(genCtx: GenCtx, isUrc: Boolean): MethodValue.Pusher {
        // A constant true is pushed when the caller already knows it is under the condition;
        // otherwise the flag is read from the parameter context at run time.
        return if (isUrc) asmPusher(true)
        else asmInvoker(genCtx.paramCtx, ParamCtx::isUnderRtCondi)
    }



    private fun MethodWriterWrapper.visitPureArr(genCtx: GenCtx, expr: DirExpr.Arr<DirContext>, isUrc: Boolean): ExprInfo {
        val arrType = (getType(expr.a).valueType as ArrType)
        val itemPushers = when (arrType.itemType) {
            PrimType.NUM -> expr.items.map { e -> asmPusher { visitPureNum(genCtx, e, isUrc) } }
            PrimType.BOOL -> expr.items.map { e -> asmPusher { visitPureBool(genCtx, e, isUrc) } }
            PrimType.STR, is EnumType -> expr.items.map { e -> asmPusher { visitPureObj(genCtx, e, isUrc) } }
            else -> error("unexpected array type: ${arrType.itemType.typeName}")
        }

        // The element type chosen here must match what each item pusher leaves on the stack, since
        // arrayStore uses it for every slot.
        val asmItemType = getArrItemAsmType(arrType.itemType, expr.region)
        val itemTypePusher = when {
            arrType.itemType.isPrim -> asmPusher(arrType.itemType as PrimType)
            arrType.itemType.isEnum -> {
                // Enum items need their runtime enum type resolved through the variable
                // initializer, keyed by the enum's class.
                val enumAsmType = Type.getType((arrType.itemType as EnumTypeImpl).enumClass)
                asmInvoker(genCtx.varInit, VarInit::enumType, asmPusher(enumAsmType))
            }
            else -> error("unsupported array item type: ${arrType.itemType}")
        }
        val arrTypePusher = asmInvoker(genCtx.varInit, VarInit::arrType, asmCheckCaster<ValueType>(itemTypePusher), asmPusher(arrType.size))
        // creates the item array and stores each pushed item at its index
        val arrPusher = asmPusher {
            // The array length comes from the literal's item count, which need not equal the size
            // recorded in the array type.
            genAdapter.push(itemPushers.size)
            genAdapter.newArray(asmItemType)
            itemPushers.forEachIndexed { i, item ->
                genAdapter.dup()
                genAdapter.push(i)
                item.load()
                genAdapter.arrayStore(asmItemType)
            }
        }
        // The constant is built from the filled item array, the array's value type and the source
        // region, in that constructor argument order.
        return ExprInfo.Value(asmNew<IniConst>(arrPusher, arrTypePusher, asmPusher(expr.region, genCtx)))
    }



    private fun getArrItemAsmType(itemValueType: ValueType, region: SourceCodeRegion): Type {
        val cls = when (itemValueType) {
            PrimType.NUM -> DOUBLE_CLASS
            PrimType.BOOL -> BOOLEAN_CLASS
            PrimType.STR -> STRING_CLASS
            is EnumType -> itemValueType.enumClass
            else -> throw scriptException("unsupported array item type: $itemValueType", region)
        }
        return Type.getType(cls)
    }


}
