/*
 * Exposes unwrapString of one IniValues instance as a one-argument function, and invoke calls it
 * directly.
 */
package com.fenvetro.dxsp.compiler.jreflect

import com.fenvetro.dxsp.IniValue
import com.fenvetro.dxsp.IniValues
import kotlin.reflect.KFunction1

internal class UnwrapString(private val values: IniValues) : KFunction1<IniValue, String> by values::unwrapString {
    override fun invoke(value: IniValue): String =
        values.unwrapString(value)
}
