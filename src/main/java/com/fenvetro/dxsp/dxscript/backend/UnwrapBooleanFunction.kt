/*
 * Binds unwrapBoolean of the given IniValues as a KFunction1 from IniValue to Boolean.
 */
package com.fenvetro.dxsp.dxscript.backend

import com.fenvetro.dxsp.IniValue
import com.fenvetro.dxsp.IniValues
import kotlin.reflect.KFunction1

internal class UnwrapBooleanFunction(
    values: IniValues): KFunction1<IniValue, Boolean> by values::unwrapBoolean
