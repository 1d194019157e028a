/*
 * Function object that resolves a Java enum class to its enum type through ScriptInit.getEnumType.
 */
package com.fenvetro.dxsp.dxscript.backend

import com.fenvetro.dxsp.ScriptInit
import com.fenvetro.dxsp.type.EnumTypeImpl

internal object ArrItemTypePusher: (ScriptInit, Class<out Enum<*>>) -> EnumTypeImpl {
    override fun invoke(sInit: ScriptInit, javaClass: Class<out Enum<*>>) = sInit.getEnumType(javaClass)
}
