/*
 * Keeps a private function reference that reads a context's callsiteRegion.
 */
package com.fenvetro.dxsp.compiler.jreflect

import com.fenvetro.dxsp.ScriptInitContext

private val ForClassRegion: (ScriptInitContext) -> com.fenvetro.dxsp.source.SourceCodeRegion = ScriptInitContext::callsiteRegion
