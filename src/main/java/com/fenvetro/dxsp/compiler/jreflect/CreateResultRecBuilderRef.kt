/*
 * Wraps ScriptInitContext::createResultRecBuilder as a singleton KFunction1 mapping a context to
 * an IniRec.Builder.
 */
package com.fenvetro.dxsp.compiler.jreflect

import com.fenvetro.dxsp.IniRec
import com.fenvetro.dxsp.ScriptInitContext
import kotlin.reflect.KFunction1

internal object CreateResultRecBuilderRef : KFunction1<ScriptInitContext, IniRec.Builder> by ScriptInitContext::createResultRecBuilder
