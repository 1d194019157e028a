/*
 * Passes the wrapper, the IniValue element type and the items to asmArr on each invoke, and
 * returns the Type that asmArr yields.
 */
package com.fenvetro.dxsp.compiler.jreflect

import com.fenvetro.dxsp.IniValue
import com.fenvetro.dxsp.MethodValue
import com.fenvetro.dxsp.MethodWriterWrapper
import com.fenvetro.dxsp.asmArr
import org.objectweb.asm.Type

internal class IniValueArrayType(
    private val wrapper: MethodWriterWrapper,
    private val param: MethodValue.Param,
    private val items: ArrayList<out MethodValue>,
) : () -> Type {
    override fun invoke(): Type {
        // The element type is fixed to IniValue, whatever the items hold.
        val type = Type.getType(IniValue::class.java)

        return wrapper.asmArr(type, items)
    }
}
