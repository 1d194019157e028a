/*
 * Adapts findCommonOffset of one IniValues instance into a two-argument function; invoke spreads
 * the item array into the vararg call.
 */
package com.fenvetro.dxsp.compiler.jreflect

import com.fenvetro.dxsp.IniValue
import com.fenvetro.dxsp.IniValues
import kotlin.reflect.KFunction2

internal class FindCommonOffset(private val values: IniValues) : KFunction2<Boolean, Array<out IniValue>, Int> by values::findCommonOffset {
    override fun invoke(underRuntimeCondition: Boolean, items: Array<out IniValue>): Int =
        values.findCommonOffset(underRuntimeCondition, *items)
}
