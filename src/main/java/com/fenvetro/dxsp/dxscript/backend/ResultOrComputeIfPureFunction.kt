/*
 * Bound reference to getResultOrComputeIfPure on one IniValues instance, typed as a KFunction1
 * over ScriptInstance.
 */
package com.fenvetro.dxsp.dxscript.backend

import com.fenvetro.dxsp.IniValue
import com.fenvetro.dxsp.IniValues
import com.fenvetro.dxsp.ScriptInstance
import kotlin.reflect.KFunction1

internal class ResultOrComputeIfPureFunction(values: IniValues): KFunction1<ScriptInstance, IniValue> by values::getResultOrComputeIfPure
