/*
 * Keeps a private, type-inferred reference to the callsiteRegion member.
 */
package com.fenvetro.dxsp.compiler.jreflect

import com.fenvetro.dxsp.ScriptInitContext

private val ForLambdaRegion = ScriptInitContext::callsiteRegion
