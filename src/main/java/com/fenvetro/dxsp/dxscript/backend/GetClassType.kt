/*
 * Looks up the ClassTypeImpl for a Java class through the given ScriptInit.
 */
package com.fenvetro.dxsp.dxscript.backend

import com.fenvetro.dxsp.ScriptInit
import com.fenvetro.dxsp.type.ClassTypeImpl

internal object GetClassType {
    operator fun invoke(scriptInit: ScriptInit, type: Class<*>): ClassTypeImpl {
        return scriptInit.getClassType(type)
    }
}
