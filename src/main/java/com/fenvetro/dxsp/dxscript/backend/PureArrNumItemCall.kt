/*
 * The expression is emitted first, and the stack type it reports feeds the cast that runs before
 * the unwrap call.
 */
package com.fenvetro.dxsp.dxscript.backend

import com.fenvetro.dxsp.IniValues
import com.fenvetro.dxsp.MethodValue
import com.fenvetro.dxsp.MethodWriterWrapper
import com.fenvetro.dxsp.asmStaticInvoke
import com.fenvetro.dxsp.dxscript.dir.DirContext
import com.fenvetro.dxsp.dxscript.dir.DirExpr
import org.objectweb.asm.Type

// Emits the element expression and unwraps its IniConst value to a double.
internal class PureArrNumItemCall(
    private val expr: DirExpr<DirContext>,
    private val generator: ScriptClassBytecodeGenerator,
    private val wrapper: MethodWriterWrapper,
    private val genCtx: ScriptClassBytecodeGenerator.GenCtx,
    private val isUrc: Boolean) : () -> Type {

    override fun invoke(): Type {
        // visitValueExpr is a generator extension, hence with(generator); isUrc is passed through
        // unchanged.
        val t = with(generator) { wrapper.visitValueExpr(genCtx, expr, isUrc) }
        // The Pusher only casts the value emitted above and loads nothing itself, so a VOID t
        // makes IniConstCastForDouble fail its require.
        return wrapper.asmStaticInvoke<IniValues>(UnwrapDoubleFunction(IniValues),
            MethodValue.Pusher(IniConstCastForDouble(wrapper, t)),
        )
    }
}
