/*
 * Adapts IniValues.findCommonOffset to a two-argument function type that takes its values as an
 * array.
 */
package com.fenvetro.dxsp.dxscript.backend

import com.fenvetro.dxsp.IniValue
import com.fenvetro.dxsp.IniValues

internal class CommonOffsetFinder(private val iniValues: IniValues) : (Boolean, Array<IniValue>) -> Int {
    override fun invoke(isUnderRuntimeCondition: Boolean, values: Array<IniValue>): Int {
        // The spread operator hands the array to the vararg parameter.
        return iniValues.findCommonOffset(isUnderRuntimeCondition, *values)
    }
}
