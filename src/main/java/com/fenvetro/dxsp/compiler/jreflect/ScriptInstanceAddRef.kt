/*
 * Singleton KFunction2 delegating to ScriptInstanceBuilder::add, taking a builder and a
 * Computation and returning a builder.
 */
package com.fenvetro.dxsp.compiler.jreflect

import com.fenvetro.dxsp.ScriptInstanceBuilder
import com.fenvetro.dxsp.ji.Computation
import kotlin.reflect.KFunction2

internal object ScriptInstanceAddRef : KFunction2<ScriptInstanceBuilder, Computation, ScriptInstanceBuilder> by ScriptInstanceBuilder::add
