package com.fenvetro.dxsp.dxscript.backend

import com.fenvetro.dxsp.ScriptInitContext
import kotlin.reflect.KProperty1

/**
 * Exposes ScriptInitContext's funCtx as a reflective, untyped property reference.
 */
internal val FunCtxGetter: KProperty1<ScriptInitContext, *> = ScriptInitContext::funCtx
