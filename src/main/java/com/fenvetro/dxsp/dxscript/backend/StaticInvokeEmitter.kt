/*
 * Generates a static call to a function on IniValues with the given arguments and returns the
 * call's return type.
 */
package com.fenvetro.dxsp.dxscript.backend

import com.fenvetro.dxsp.IniValues
import com.fenvetro.dxsp.MethodValue
import com.fenvetro.dxsp.MethodWriterWrapper
import com.fenvetro.dxsp.asmLoadArgs
import com.fenvetro.dxsp.funToMethod
import org.objectweb.asm.Type
import kotlin.reflect.KFunction

class StaticInvokeEmitter(
    val wrapper: MethodWriterWrapper,
    val func: KFunction<*>,
    val args: Array<out MethodValue>
) : () -> Type {

    override fun invoke(): Type {
        val method = funToMethod(func)

        // The call is always emitted against the IniValues class, so func must be a static member
        // there.
        Type.getType(IniValues::class.java).let { adapterOwnerType ->

            wrapper.genAdapter.run {
                // Arguments are pushed in order so they line up with the method's parameters.
                wrapper.asmLoadArgs(*args)
                invokeStatic(adapterOwnerType, method)
            }
        }

        // The return type tells the caller what the call leaves on the stack.
        return method.returnType
    }
}
