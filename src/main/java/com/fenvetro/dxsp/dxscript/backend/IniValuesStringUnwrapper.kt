/*
 * Adapts the held IniValues' unwrapString into a one-argument function from IniValue to String.
 */
package com.fenvetro.dxsp.dxscript.backend

import com.fenvetro.dxsp.IniValue
import com.fenvetro.dxsp.IniValues

internal class IniValuesStringUnwrapper(private val values: IniValues) : (IniValue) -> String {
    override fun invoke(value: IniValue): String {
        return values.unwrapString(value)
    }
}
