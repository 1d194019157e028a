package com.fenvetro.dxsp.dxscript.backend

import com.fenvetro.dxsp.ScriptInit
import com.fenvetro.dxsp.type.EnumTypeImpl

/**
 * Same forwarding as ScriptInitEnumType; both objects call getEnumType with the same arguments.
 */
internal object ScriptInitEnumTypeAlt : (ScriptInit, Class<out Enum<*>>) -> EnumTypeImpl {
    override fun invoke(p1: ScriptInit, p2: Class<out Enum<*>>): EnumTypeImpl {
        return p1.getEnumType(p2)
    }
}
