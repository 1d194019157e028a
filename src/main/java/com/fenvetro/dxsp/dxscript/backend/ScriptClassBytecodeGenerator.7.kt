package com.fenvetro.dxsp.dxscript.backend

import com.fenvetro.dxsp.IniConst
import com.fenvetro.dxsp.KotlinAsmBasedCompiler
import com.fenvetro.dxsp.MethodWriterWrapper
import com.fenvetro.dxsp.asmCheckCaster
import com.fenvetro.dxsp.asmInvoke
import com.fenvetro.dxsp.asmPusher
import com.fenvetro.dxsp.asmStaticInvoke
import com.fenvetro.dxsp.dxscript.dir.DirContext
import com.fenvetro.dxsp.dxscript.dir.DirExpr
import com.fenvetro.dxsp.dxscript.verify.resolvedFunCall

/**
 * Generates bytecode for script expressions on top of KotlinAsmBasedCompiler; each visit emits
 * code into the given method writer and reports its stack result.
 */
class ScriptClassBytecodeGenerator : KotlinAsmBasedCompiler() {

    // Emits the bytecode that loads an expression and describes what it leaves on the stack.
    private fun visitExpr(writer: MethodWriterWrapper, genCtx: GenCtx, expr: DirExpr<DirContext>, isUrc: Boolean): ExprInfo =
        when (expr) {
            is DirExpr.Num -> ExprInfo.Value(writer.asmStaticInvoke<IniConst>(IniConst.Companion::num, writer.asmPusher(expr.value), asmPusher(writer, expr.region, genCtx)))

            is DirExpr.Bool -> ExprInfo.Value(writer.asmStaticInvoke<IniConst>(IniConst.Companion::bool, writer.asmPusher(expr.value), asmPusher(writer, expr.region, genCtx)))

            is DirExpr.Str -> ExprInfo.Value(writer.asmStaticInvoke<IniConst>(IniConst.Companion::str, writer.asmPusher(expr.value), asmPusher(writer, expr.region, genCtx)))

            is DirExpr.If -> visitIf(writer, genCtx, expr, isUrc)

            is DirExpr.Dot -> {
                // The left operand is emitted first so its value is on the stack before the member
                // name is pushed; it is cast to IniConst because dot is invoked on that receiver.
                when (val left = visitExpr(writer, genCtx, expr.left, isUrc)) {
                    is ExprInfo.Value -> ExprInfo.Value(
                        writer.asmInvoke(
                            writer.asmCheckCaster<IniConst>(left.returns), IniConst::dot,
                            writer.asmPusher(expr.symbol.name)
                        )
                    )
                }
            }

            is DirExpr.Spec -> {
                // The resolved function call of the specialized target names the closure to load.
                val name = expr.a.resolvedFunCall
                // Literals, member access and specializations always yield a single stack value.
                ExprInfo.Value(loadSpecializedClosure(writer, genCtx, name, expr.symbol, expr.args, isUrc))
            }

            is DirExpr.Call -> visitCall(writer, genCtx, expr, isUrc)

            is DirExpr.Arr -> visitArr(writer, genCtx, expr, isUrc)
        }
}
