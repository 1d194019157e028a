/*
 * Exposes getResultOrFieldType as a two-argument function of a context and a name; invoke calls
 * the method directly on the given context.
 */
package com.fenvetro.dxsp.compiler.jreflect

import com.fenvetro.dxsp.ScriptInitContext
import com.fenvetro.dxsp.type.ValueType
import kotlin.reflect.KFunction2

internal object ResultOrFieldType : KFunction2<ScriptInitContext, String, ValueType> by ScriptInitContext::getResultOrFieldType {
    override fun invoke(context: ScriptInitContext, name: String): ValueType =
        context.getResultOrFieldType(name)
}
