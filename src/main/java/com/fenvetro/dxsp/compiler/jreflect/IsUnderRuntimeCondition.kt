/*
 * Exposes isUnderRuntimeCondition as a function of a ScriptInitContext; invoke reads the property
 * directly, and other members come from the property reference.
 */
package com.fenvetro.dxsp.compiler.jreflect

import com.fenvetro.dxsp.ScriptInitContext
import kotlin.reflect.KProperty1

internal object IsUnderRuntimeCondition : KProperty1<ScriptInitContext, Boolean> by ScriptInitContext::isUnderRuntimeCondition {
    override fun invoke(receiver: ScriptInitContext): Boolean =
        receiver.isUnderRuntimeCondition
}
