/*
 * Keeps a private, type-inferred reference to ScriptInitContext's init member.
 */
package com.fenvetro.dxsp.compiler.jreflect

import com.fenvetro.dxsp.ScriptInitContext

private val ForLambdaInit = ScriptInitContext::init
