package com.fenvetro.dxsp.compiler.jreflect

import com.fenvetro.dxsp.IniValue
import com.fenvetro.dxsp.ScriptInstanceBuilder

/**
 * Delegates to ScriptInstanceBuilder.setResult; returns the builder, so calls can chain.
 */
private object SetResultRef : (ScriptInstanceBuilder, IniValue) -> ScriptInstanceBuilder by ScriptInstanceBuilder::setResult
