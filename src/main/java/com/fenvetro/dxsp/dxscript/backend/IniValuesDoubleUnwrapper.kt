/*
 * Adapts the held IniValues' unwrapDouble into a one-argument function from IniValue to Double.
 */
package com.fenvetro.dxsp.dxscript.backend

import com.fenvetro.dxsp.IniValue
import com.fenvetro.dxsp.IniValues

internal class IniValuesDoubleUnwrapper(private val values: IniValues) : (IniValue) -> Double {
    override fun invoke(value: IniValue): Double {
        return values.unwrapDouble(value)
    }
}
