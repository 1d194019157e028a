package com.fenvetro.dxsp.compiler.jreflect

import com.fenvetro.dxsp.IniValue
import com.fenvetro.dxsp.IniValues

/**
 * Binds IniValues so findCommonOffset takes the condition flag and items as plain arguments.
 */
internal class FindCommonOffset(private val values: IniValues) : (Boolean, Array<IniValue>) -> Int {
    override fun invoke(underRuntimeCondition: Boolean, items: Array<IniValue>): Int =
        values.findCommonOffset(underRuntimeCondition, items)
}
