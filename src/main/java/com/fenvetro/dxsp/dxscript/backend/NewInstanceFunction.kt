/*
 * Singleton KFunction3 delegating to IniClosure::newInstance; the first argument is the receiver
 * closure.
 */
package com.fenvetro.dxsp.dxscript.backend

import com.fenvetro.dxsp.IniClosure
import com.fenvetro.dxsp.ScriptInit
import com.fenvetro.dxsp.ScriptInstance
import kotlin.reflect.KFunction3

internal object NewInstanceFunction : KFunction3<IniClosure, ScriptInit, Boolean, ScriptInstance> by IniClosure::newInstance
