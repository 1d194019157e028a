package com.fenvetro.dxsp.dxscript.backend

import com.fenvetro.dxsp.ScriptInitContext
import kotlin.reflect.KProperty1

/**
 * Exposes ScriptInitContext's init as a reflective, untyped property reference.
 */
internal val InitGetter: KProperty1<ScriptInitContext, *> = ScriptInitContext::init
