/*
 * Builds code that, when invoked, pushes the given argument values and calls a static IniValues
 * method resolved from a Kotlin function reference.
 */
package com.fenvetro.dxsp.dxscript.backend

import com.fenvetro.dxsp.IniValues
import com.fenvetro.dxsp.MethodValue
import com.fenvetro.dxsp.MethodWriterWrapper
import com.fenvetro.dxsp.asmLoadArgs
import com.fenvetro.dxsp.funToMethod
import org.objectweb.asm.Type
import kotlin.reflect.KFunction

internal class SpecialIniValuesStaticInvoker2<out R>(
    private val wrapper: MethodWriterWrapper,
    private val func: KFunction<R>,
    private val values: Array<out MethodValue>
) : () -> Type {
    // Pushes the arguments and calls the static IniValues method.
    override operator fun invoke(): Type {
        val method = funToMethod(func)
        val type = Type.getType(IniValues::class.java)
        // The arguments go on the stack before the call and in parameter order, because
        // invokeStatic pops them.
        wrapper.asmLoadArgs(values)
        wrapper.genAdapter.invokeStatic(type, method)
        // The method's return type, not IniValues, describes what the call left on the stack.
        return method.returnType
    }
}
