/*
 * Singleton KFunction2 delegating to ScriptInstanceBuilder::setResult, taking a builder and an
 * IniValue and returning a builder.
 */
package com.fenvetro.dxsp.compiler.jreflect

import com.fenvetro.dxsp.IniValue
import com.fenvetro.dxsp.ScriptInstanceBuilder
import kotlin.reflect.KFunction2

internal object SetResultRef : KFunction2<ScriptInstanceBuilder, IniValue, ScriptInstanceBuilder> by ScriptInstanceBuilder::setResult
