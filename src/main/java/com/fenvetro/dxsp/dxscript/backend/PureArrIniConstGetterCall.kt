/*
 * Generates bytecode that evaluates one array item expression and replaces it on the stack with
 * the value of the IniConst it holds. The returned Type describes that value.
 */
package com.fenvetro.dxsp.dxscript.backend

import com.fenvetro.dxsp.IniConst
import com.fenvetro.dxsp.MethodWriterWrapper
import com.fenvetro.dxsp.asmInvoke
import com.fenvetro.dxsp.asmType
import com.fenvetro.dxsp.dxscript.dir.DirContext
import com.fenvetro.dxsp.dxscript.dir.DirExpr
import org.objectweb.asm.Type

// Emits the item expression, casts it to IniConst and reads its value.
internal class PureArrIniConstGetterCall(
    private val expr: DirExpr<DirContext>,
    private val generator: ScriptClassBytecodeGenerator,
    private val writer: MethodWriterWrapper,
    private val genCtx: ScriptClassBytecodeGenerator.GenCtx,
    private val isUrc: Boolean,
) : () -> Type {
    override fun invoke(): Type {
        val t = with(generator) { writer.visitValueExpr(genCtx, expr, isUrc) }
        return with(writer) {
            val asType = IniConst::class.java.asmType
            // A void expression leaves nothing on the stack to cast, so require throws
            // IllegalArgumentException before the cast is emitted.
            require(t != Type.VOID_TYPE)
            // The narrowing cast must come before the getter call, because reading value needs an
            // IniConst receiver on the stack.
            genAdapter.checkCast(asType)
            asmInvoke(asType, IniConst::value.getter)
        }
    }
}
