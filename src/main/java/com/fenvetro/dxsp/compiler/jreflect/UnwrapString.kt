package com.fenvetro.dxsp.compiler.jreflect

import com.fenvetro.dxsp.IniValue
import com.fenvetro.dxsp.IniValues

/**
 * Binds an IniValues instance so unwrapString can be passed as a function.
 */
internal class UnwrapString(private val values: IniValues) : (IniValue) -> String {
    override fun invoke(value: IniValue): String =
        values.unwrapString(value)
}
