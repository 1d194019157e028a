/*
 * Adapts the held IniValues' unwrapBoolean into a one-argument function from IniValue to Boolean.
 */
package com.fenvetro.dxsp.dxscript.backend

import com.fenvetro.dxsp.IniValue
import com.fenvetro.dxsp.IniValues

internal class IniValuesBooleanUnwrapper(private val values: IniValues) : (IniValue) -> Boolean {
    override fun invoke(value: IniValue): Boolean {
        return values.unwrapBoolean(value)
    }
}
