package com.fenvetro.dxsp.compiler.jreflect

import com.fenvetro.dxsp.IniValue
import com.fenvetro.dxsp.IniValues

/**
 * Binds an IniValues instance so unwrapDouble can be passed as a function.
 */
internal class UnwrapDouble(private val values: IniValues) : (IniValue) -> Double {
    override fun invoke(value: IniValue): Double =
        values.unwrapDouble(value)
}
