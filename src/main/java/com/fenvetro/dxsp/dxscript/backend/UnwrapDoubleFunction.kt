/*
 * Binds unwrapDouble of the given IniValues as a KFunction1 from IniValue to Double.
 */
package com.fenvetro.dxsp.dxscript.backend

import com.fenvetro.dxsp.IniValue
import com.fenvetro.dxsp.IniValues
import kotlin.reflect.KFunction1

internal class UnwrapDoubleFunction(
    values: IniValues): KFunction1<IniValue, Double> by values::unwrapDouble
