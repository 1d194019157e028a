/*
 * Looks up the EnumTypeImpl for an enum class through the given ScriptInit.
 */
package com.fenvetro.dxsp.dxscript.backend

import com.fenvetro.dxsp.ScriptInit
import com.fenvetro.dxsp.type.EnumTypeImpl

internal object GetEnumType {
    operator fun invoke(scriptInit: ScriptInit, type: Class<out Enum<*>>): EnumTypeImpl {
        return scriptInit.getEnumType(type)
    }
}
