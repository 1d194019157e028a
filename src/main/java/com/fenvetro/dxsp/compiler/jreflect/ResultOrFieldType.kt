package com.fenvetro.dxsp.compiler.jreflect

import com.fenvetro.dxsp.ScriptInitContext
import com.fenvetro.dxsp.type.ValueType

/**
 * Function-object form of looking up a result or field type by name.
 */
internal object ResultOrFieldType : (ScriptInitContext, String) -> ValueType {
    override fun invoke(context: ScriptInitContext, name: String): ValueType =
        context.getResultOrFieldType(name)
}
