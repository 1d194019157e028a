package com.fenvetro.dxsp.compiler.jreflect

import com.fenvetro.dxsp.IniValue
import com.fenvetro.dxsp.IniValues

/**
 * Binds IniValues for unwrapConstValue; the result may be null.
 */
internal class UnwrapConstValue(private val values: IniValues) : (IniValue) -> Any? {
    override fun invoke(value: IniValue): Any? =
        values.unwrapConstValue(value)
}
