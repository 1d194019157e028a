/*
 * Exposes unwrapConstValue of one IniValues instance as a one-argument function with a nullable
 * result, and invoke calls it directly.
 */
package com.fenvetro.dxsp.compiler.jreflect

import com.fenvetro.dxsp.IniValue
import com.fenvetro.dxsp.IniValues
import kotlin.reflect.KFunction1

internal class UnwrapConstValue(private val values: IniValues) : KFunction1<IniValue, Any?> by values::unwrapConstValue {
    override fun invoke(value: IniValue): Any? =
        values.unwrapConstValue(value)
}
