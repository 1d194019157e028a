/*
 * Stateless singleton function that takes the ScriptInit per call and returns its getEnumType
 * result for the enum class.
 */
package com.fenvetro.dxsp.dxscript.backend

import com.fenvetro.dxsp.ScriptInit
import com.fenvetro.dxsp.type.EnumTypeImpl

internal object ScriptInitEnumType : (ScriptInit, Class<out Enum<*>>) -> EnumTypeImpl {
    override fun invoke(scriptInit: ScriptInit, enumClass: Class<out Enum<*>>): EnumTypeImpl {
        return scriptInit.getEnumType(enumClass)
    }
}
