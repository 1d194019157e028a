package com.fenvetro.dxsp.dxscript.backend

import com.fenvetro.dxsp.AsmBasedCompiler
import com.fenvetro.dxsp.KotlinAsmBasedCompiler
import com.fenvetro.dxsp.MethodWriterWrapper
import com.fenvetro.dxsp.Symbol
import com.fenvetro.dxsp.asmInvoke
import com.fenvetro.dxsp.asmPusher
import com.fenvetro.dxsp.asmVar
import com.fenvetro.dxsp.dxscript.dir.DirContext
import com.fenvetro.dxsp.dxscript.dir.DirStmt
import com.fenvetro.dxsp.type.FunTypeImpl

class ScriptClassBytecodeGenerator(private val fnType: FunTypeImpl) : KotlinAsmBasedCompiler() {

    private val valueInfoByDefSymbol = hashMapOf</*def*/ Symbol, ValueInfo>()

    private fun MethodWriterWrapper.visitStmt(genCtx: GenCtx, stmt: DirStmt<DirContext>, isUrc: Boolean) {
        when (stmt) {
            is DirStmt.Param -> {
                val paramSymbol = stmt.symbol
                val paramName = paramSymbol.name
                // The non-null assertion requires every Param statement to name a parameter
                // declared in fnType; an unknown name throws here instead of emitting bytecode.
                val param = fnType.getParam(paramName)!!
                val inputIndex = param.index
                // Read the input at the param's index from the param context into a local named after the param
                val inputVar = asmVar(AsmBasedCompiler.javify(paramName)) {
                    asmInvoke(genCtx.paramCtx, ParamCtx::getInput, asmPusher(inputIndex))
                }
                // Later reads and assignments look the parameter up by its defining symbol, so it
                // must be recorded before any statement that uses it.
                valueInfoByDefSymbol[paramSymbol] = ValueInfo.Value(inputVar)
            }
            is DirStmt.Decl -> {
                val defSymbol = stmt.symbol
                // The declaration with its default is emitted first, so the variable exists before
                // an optional initializer assigns it.
                visitDeclaration(genCtx, defSymbol, stmt.defaultExpr, isUrc)
                stmt.initExpr?.let {
                    visitAssignment(genCtx, defSymbol, it, isUrc)
                }
            }
            is DirStmt.Assign -> {
                visitAssignment(genCtx, stmt.symbol, stmt.expr, isUrc)
            }
            is DirStmt.If -> {
                visitIfStmt(genCtx, stmt, isUrc)
            }

        }
    }

}
