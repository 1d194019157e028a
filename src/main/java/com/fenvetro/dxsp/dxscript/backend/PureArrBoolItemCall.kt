/*
 * Generates bytecode for one boolean array item. The item expression's value is cast to IniValue
 * and then passed to a static IniValues call, and invoke returns the type that call leaves on the
 * stack.
 */
package com.fenvetro.dxsp.dxscript.backend

import com.fenvetro.dxsp.IniValue
import com.fenvetro.dxsp.IniValues
import com.fenvetro.dxsp.MethodWriterWrapper
import com.fenvetro.dxsp.asmCheckCaster
import com.fenvetro.dxsp.asmStaticInvoke
import com.fenvetro.dxsp.dxscript.dir.DirContext
import com.fenvetro.dxsp.dxscript.dir.DirExpr
import org.objectweb.asm.Type

// Emits the item expression and passes its value to a static IniValues call.
internal class PureArrBoolItemCall(
    private val expr: DirExpr<DirContext>,
    private val generator: ScriptClassBytecodeGenerator,
    private val writer: MethodWriterWrapper,
    private val genCtx: ScriptClassBytecodeGenerator.GenCtx,
    private val isUrc: Boolean,
): () -> Type {
    override fun invoke(): Type {
        // The generator emits the expression and reports the type it leaves on the operand stack,
        // and isUrc is passed through unchanged.
        val t = with(generator) { writer.visitValueExpr(genCtx, expr, isUrc) }
        // The cast is emitted before the static call, so the argument on the stack has IniValue
        // type.
        return writer.asmStaticInvoke<IniValues>(UnwrapBooleanFunction(IniValues), writer.asmCheckCaster<IniValue>(t))
    }
}
