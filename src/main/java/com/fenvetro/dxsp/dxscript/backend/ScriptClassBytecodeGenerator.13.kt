package com.fenvetro.dxsp.dxscript.backend

import com.fenvetro.dxsp.IniConst
import com.fenvetro.dxsp.KotlinAsmBasedCompiler
import com.fenvetro.dxsp.MethodWriterWrapper
import com.fenvetro.dxsp.ScriptConstImpl
import com.fenvetro.dxsp.Symbol
import com.fenvetro.dxsp.asmInvoker
import com.fenvetro.dxsp.asmLoadValue
import com.fenvetro.dxsp.asmPusher
import com.fenvetro.dxsp.asmRawEnumPusher
import com.fenvetro.dxsp.asmStaticInvoke
import com.fenvetro.dxsp.dxscript.verify.ResolvedValue
import com.fenvetro.dxsp.scriptException
import com.fenvetro.dxsp.source.SourceCodeRegion
import com.fenvetro.dxsp.type.EnumType
import com.fenvetro.dxsp.type.PrimType
import com.fenvetro.dxsp.type.ValueType
import org.objectweb.asm.Type

class ScriptClassBytecodeGenerator : KotlinAsmBasedCompiler() {
    // Enum and const mentions are wrapped into an IniConst together with their source region;
    // a local mention just loads the value of the local variable.
    private fun MethodWriterWrapper.visitMentionCall(genCtx: GenCtx, resolvedValue: ResolvedValue, r: SourceCodeRegion): ExprInfo {
        val info = when (resolvedValue) {
            is ResolvedValue.Enum -> {
                val enumClass = resolvedValue.enumType.enumClass
                val enumAsmType = Type.getType(enumClass)
                // popResult = false keeps VarInit.enumType's result on the stack, so it becomes
                // the second argument of enumConst after the raw enum value.
                val enumTypePusher1 = asmInvoker(genCtx.varInit, VarInit::enumType, asmPusher(enumAsmType), popResult = false)
                // Argument order is raw enum value, enum type, then source region, matching the
                // parameter order of IniConst.enumConst.
                val returnType = asmStaticInvoke<IniConst>(IniConst.Companion::enumConst, asmRawEnumPusher(resolvedValue.value), enumTypePusher1, asmPusher(r, genCtx))
                ExprInfo.Value(returnType)
            }
            is ResolvedValue.Const -> {
                val constVal: ScriptConstImpl = resolvedValue.value.value
                val constType: ValueType = constVal.type
                when {
                    constType == PrimType.BOOL -> {
                        val v = constVal.valueAsBoolean
                        ExprInfo.Value(asmStaticInvoke<IniConst>(IniConst.Companion::boolConst, asmPusher(v), asmPusher(r, genCtx)))
                    }
                    constType == PrimType.NUM -> {
                        val v = constVal.valueAsDouble
                        ExprInfo.Value(asmStaticInvoke<IniConst>(IniConst.Companion::numConst, asmPusher(v), asmPusher(r, genCtx)))
                    }
                    constType == PrimType.STR -> {
                        val v = constVal.valueAsString
                        ExprInfo.Value(asmStaticInvoke<IniConst>(IniConst.Companion::strConst, asmPusher(v), asmPusher(r, genCtx)))
                    }
                    else -> {
                        // Any const type other than BOOL, NUM and STR must be an EnumType;
                        // anything else stops code generation with IllegalStateException.
                        if (constType !is EnumType) {
                            throw IllegalStateException(("unexpected const: " + constVal).toString())
                        }
                        // The enum type is taken from the const's own type here, not from the
                        // resolved value as in the Enum branch above.
                        val enumAsmType = Type.getType(constType.enumClass)
                        val enumTypePusher1 = asmInvoker(genCtx.varInit, VarInit::enumType, asmPusher(enumAsmType), popResult = false)
                        val v = constVal.valueAsEnum
                        ExprInfo.Value(asmStaticInvoke<IniConst>(IniConst.Companion::enumConst, asmRawEnumPusher(v), enumTypePusher1, asmPusher(r, genCtx)))
                    }
                }
            }
            is ResolvedValue.Local -> {
                val defSymbol: Symbol = resolvedValue.ini.defSymbol
                // The when is exhaustive only while ValueInfo.Value is the sole subtype handled; a
                // local therefore always resolves to a load of its funValueVar.
                when (val localVarInfo = getValueInfo(defSymbol)) {
                    is ValueInfo.Value -> ExprInfo.Value(asmLoadValue(localVarInfo.funValueVar))
                }
            }
            is ResolvedValue.Type -> throw scriptException((("unresolved type: " + resolvedValue.valueType.typeName)), r)
            is ResolvedValue.Module -> throw scriptException((("unresolved module: " + resolvedValue.moduleName)), r)
        }
        // Every successful branch yields ExprInfo.Value; the other branches throw.
        return info
    }
}
