/*
 * Keeps a private, type-inferred reference to ScriptInitContext's funCtx member.
 */
package com.fenvetro.dxsp.compiler.jreflect

import com.fenvetro.dxsp.ScriptInitContext

private val ForLambdaFunCtx = ScriptInitContext::funCtx
