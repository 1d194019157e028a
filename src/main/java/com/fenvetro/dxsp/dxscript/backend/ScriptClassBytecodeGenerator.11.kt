package com.fenvetro.dxsp.dxscript.backend

import com.fenvetro.dxsp.IniValue
import com.fenvetro.dxsp.IniValues
import com.fenvetro.dxsp.KotlinAsmBasedCompiler
import com.fenvetro.dxsp.MethodWriterWrapper
import com.fenvetro.dxsp.asmCheckCaster
import com.fenvetro.dxsp.asmInvoker
import com.fenvetro.dxsp.asmLoadValue
import com.fenvetro.dxsp.asmStaticInvoker
import com.fenvetro.dxsp.asmVar
import com.fenvetro.dxsp.dxscript.dir.DirContext
import com.fenvetro.dxsp.dxscript.dir.DirExpr
import com.fenvetro.dxsp.dxscript.verify.FunValue
import com.fenvetro.dxsp.dxscript.verify.getResolvedFunCall
import com.fenvetro.dxsp.dxscript.verify.getResolvedValueOrNull
import org.objectweb.asm.Type

public class ScriptClassBytecodeGenerator : KotlinAsmBasedCompiler {

    private fun MethodWriterWrapper.visitPureIf(genCtx: GenCtx, expr: DirExpr.If<DirContext>, isUrc: Boolean): ExprInfo {
        // One id names both locals of this if, so nested or sibling ifs get distinct variable
        // names.
        val cmpFieldId = genCtx.nextCmpFieldId
        val condiIniVar = asmVar(visitValueExpr(genCtx, expr.condi, isUrc), "ifCondi${cmpFieldId}\$ini")
        val condiPusher = asmStaticInvoker(
            IniValues::isTrue,
            asmCheckCaster<Boolean>(asmInvoker(condiIniVar, IniValue::value))
        )
        // branch on the condition; both branches leave an IniValue on the stack
        asmLoadValue(condiPusher)
        val genAdapter = genAdapter
        val onFalseLabel = genAdapter.newLabel()
        val onEndLabel = genAdapter.newLabel()
        // 153 is the JVM IFEQ opcode, so this jumps to the right branch when isTrue pushed 0,
        // meaning the condition is false.
        genAdapter.ifZCmp(153, onFalseLabel)
        // Both branches are generated with isUrc set to true, whatever the caller passed.
        visitValueExpr(genCtx, expr.left, true)
        genAdapter.goTo(onEndLabel)
        genAdapter.mark(onFalseLabel)
        visitValueExpr(genCtx, expr.right, true)
        genAdapter.mark(onEndLabel)
        val outIniVar = asmVar(Type.getType(IniValue::class.java), "ifOut${cmpFieldId}\$ini")
        return ExprInfo.Value(asmLoadValue(outIniVar))
    }

    private fun MethodWriterWrapper.visitCall(genCtx: GenCtx, expr: DirExpr.Call<DirContext>, isUrc: Boolean): ExprInfo {
        // A call whose target already resolves to a value is emitted as a mention of that value,
        // not as a call.
        val resolvedValue = getResolvedValueOrNull(expr.a)
        if (resolvedValue != null) {
            return visitMentionCall(genCtx, resolvedValue, expr.region)
        }
        val callsiteSymbol = expr.symbol
        val resolvedFunCall = getResolvedFunCall(expr.a)
        val funValue = resolvedFunCall.funValue
        return if (funValue !is FunValue.Local) {
            if (funValue !is FunValue.Global) {
                // Only Local and Global function values are handled; any other kind fails here.
                throw NoWhenBranchMatchedException()
            }
            val scriptClass = funValue.scriptClass
            val method = scriptClass.backingMethod
            val isPureValue = isResolvedPure(resolvedFunCall.resultType.purity)
            val funType = funValue.funType
            // True when the call supplies one argument for every declared parameter of the
            // function type.
            val allArgs = funType.params.size == resolvedFunCall.argIndices.size
            // The method-backed path is taken only when the result is not pure, a backing method
            // exists and some parameters have no argument.
            if (isPureValue || method == null || allArgs) {
                visitOrdinaryCall(genCtx, resolvedFunCall, callsiteSymbol, expr.args, isUrc, isPureValue)
            } else {
                visitMethodBackedFunctionCall(genCtx, funType, method, callsiteSymbol, resolvedFunCall.indexArgs(expr.args), expr.region, isUrc)
            }
        } else {
            visitOrdinaryCall(genCtx, resolvedFunCall, callsiteSymbol, expr.args, isUrc)
        }
    }
}
