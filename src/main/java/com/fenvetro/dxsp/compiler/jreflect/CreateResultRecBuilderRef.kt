package com.fenvetro.dxsp.compiler.jreflect

import com.fenvetro.dxsp.IniRec
import com.fenvetro.dxsp.ScriptInitContext

/**
 * Delegates to ScriptInitContext.createResultRecBuilder, exposing it as a one-argument function
 * object.
 */
private object CreateResultRecBuilderRef : (ScriptInitContext) -> IniRec.Builder by ScriptInitContext::createResultRecBuilder
