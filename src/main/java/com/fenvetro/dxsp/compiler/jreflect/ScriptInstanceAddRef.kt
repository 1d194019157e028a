package com.fenvetro.dxsp.compiler.jreflect

import com.fenvetro.dxsp.ScriptInstanceBuilder
import com.fenvetro.dxsp.ji.Computation

/**
 * Function object delegating to ScriptInstanceBuilder.add, so the member can be referenced as a
 * callable.
 */
private object ScriptInstanceAddRef : (ScriptInstanceBuilder, Computation) -> ScriptInstanceBuilder by ScriptInstanceBuilder::add
