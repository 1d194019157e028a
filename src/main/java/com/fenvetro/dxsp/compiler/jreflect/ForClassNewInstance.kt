/*
 * Provides a named function object whose KFunction2 members are delegated to the
 * ScriptClassImpl::newInstance reference, while invoke calls newInstance directly.
 */
package com.fenvetro.dxsp.compiler.jreflect

import com.fenvetro.dxsp.ScriptClassImpl
import com.fenvetro.dxsp.ScriptInitContext
import com.fenvetro.dxsp.ScriptInstance
import kotlin.reflect.KFunction2

internal object ForClassNewInstance: KFunction2<ScriptClassImpl, ScriptInitContext, ScriptInstance> by ScriptClassImpl::newInstance {
    override fun invoke(scriptClass: ScriptClassImpl, ctx: ScriptInitContext): ScriptInstance = scriptClass.newInstance(ctx)
}
