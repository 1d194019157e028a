/*
 * Keeps a private function reference that reads init from ScriptInitContext.
 */
package com.fenvetro.dxsp.compiler.jreflect

import com.fenvetro.dxsp.ScriptInitContext

private val ForClassInit: (ScriptInitContext) -> com.fenvetro.dxsp.ScriptInit = ScriptInitContext::init
