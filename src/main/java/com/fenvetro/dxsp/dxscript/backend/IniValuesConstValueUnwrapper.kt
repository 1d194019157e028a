package com.fenvetro.dxsp.dxscript.backend

import com.fenvetro.dxsp.IniValue
import com.fenvetro.dxsp.IniValues

/**
 * Result is nullable Any, so callers must handle null from unwrapConstValue.
 */
internal class IniValuesConstValueUnwrapper(private val values: IniValues) : (IniValue) -> Any? {
    override fun invoke(p1: IniValue): Any? {
        return values.unwrapConstValue(p1)
    }
}
