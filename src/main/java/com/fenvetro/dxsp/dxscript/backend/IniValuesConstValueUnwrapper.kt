/*
 * Adapts the held IniValues' unwrapConstValue into a one-argument function whose result may be
 * null.
 */
package com.fenvetro.dxsp.dxscript.backend

import com.fenvetro.dxsp.IniValue
import com.fenvetro.dxsp.IniValues

internal class IniValuesConstValueUnwrapper(private val values: IniValues) : (IniValue) -> Any? {
    override fun invoke(value: IniValue): Any? {
        return values.unwrapConstValue(value)
    }
}
