package com.fenvetro.dxsp.compiler.jreflect

import com.fenvetro.dxsp.ScriptInitContext

/**
 * Function-object form of reading ScriptInitContext.isUnderRuntimeCondition.
 */
internal object IsUnderRuntimeCondition : (ScriptInitContext) -> Boolean {
    override fun invoke(receiver: ScriptInitContext): Boolean =
        receiver.isUnderRuntimeCondition
}
