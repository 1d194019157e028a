/*
 * File-private singleton function wrapping ScriptInstanceBuilder::build, which maps a builder to a
 * ScriptInstance.
 */
package com.fenvetro.dxsp.compiler.jreflect

import com.fenvetro.dxsp.ScriptInstance
import com.fenvetro.dxsp.ScriptInstanceBuilder

private object ScriptInstanceBuildRef : (ScriptInstanceBuilder) -> ScriptInstance by ScriptInstanceBuilder::build
