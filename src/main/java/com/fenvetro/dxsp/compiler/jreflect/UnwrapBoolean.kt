/*
 * Exposes unwrapBoolean of one IniValues instance as a one-argument function, and invoke calls it
 * directly.
 */
package com.fenvetro.dxsp.compiler.jreflect

import com.fenvetro.dxsp.IniValue
import com.fenvetro.dxsp.IniValues
import kotlin.reflect.KFunction1

internal class UnwrapBoolean(private val values: IniValues) : KFunction1<IniValue, Boolean> by values::unwrapBoolean {
    override fun invoke(value: IniValue): Boolean =
        values.unwrapBoolean(value)
}
