/*
 * Function object that resolves an array type from an inner type and dimension through
 * ScriptInit.getArrType.
 */
package com.fenvetro.dxsp.dxscript.backend

import com.fenvetro.dxsp.ScriptInit
import com.fenvetro.dxsp.type.ValueType

internal object ArrTypePusher: (ScriptInit, ValueType, Int) -> ValueType {
    override fun invoke(sInit: ScriptInit, innerType: ValueType, dim: Int) = sInit.getArrType(innerType, dim)
}
