/*
 * Keeps a second private reference to ScriptInitContext's funCtx member.
 */
package com.fenvetro.dxsp.compiler.jreflect

import com.fenvetro.dxsp.ScriptInitContext

private val ForClassFunCtxSecond: (ScriptInitContext) -> com.fenvetro.dxsp.ji.FunContext = ScriptInitContext::funCtx
