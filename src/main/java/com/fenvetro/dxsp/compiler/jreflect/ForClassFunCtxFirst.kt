/*
 * Keeps a private function reference that reads funCtx from ScriptInitContext.
 */
package com.fenvetro.dxsp.compiler.jreflect

import com.fenvetro.dxsp.ScriptInitContext

private val ForClassFunCtxFirst: (ScriptInitContext) -> com.fenvetro.dxsp.ji.FunContext = ScriptInitContext::funCtx
