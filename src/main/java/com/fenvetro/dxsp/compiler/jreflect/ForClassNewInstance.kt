package com.fenvetro.dxsp.compiler.jreflect

import com.fenvetro.dxsp.ScriptClassImpl
import com.fenvetro.dxsp.ScriptInitContext
import com.fenvetro.dxsp.ScriptInstance

/**
 * Builds a script instance by delegating to ScriptClassImpl.newInstance with the init context.
 */
private object ForClassNewInstance: (ScriptClassImpl, ScriptInitContext) -> ScriptInstance {
    override fun invoke(p1: ScriptClassImpl, p2: ScriptInitContext): ScriptInstance = p1.newInstance(p2)
}
