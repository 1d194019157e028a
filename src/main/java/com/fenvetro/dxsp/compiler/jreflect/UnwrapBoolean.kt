package com.fenvetro.dxsp.compiler.jreflect

import com.fenvetro.dxsp.IniValue
import com.fenvetro.dxsp.IniValues

/**
 * Binds an IniValues instance so unwrapBoolean can be passed as a function.
 */
internal class UnwrapBoolean(private val values: IniValues) : (IniValue) -> Boolean {
    override fun invoke(value: IniValue): Boolean =
        values.unwrapBoolean(value)
}
