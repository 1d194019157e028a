/*
 * Spreads the value array into the vararg findCommonOffset of the held IniValues, passing the
 * runtime-condition flag and returning the resulting Int.
 */
package com.fenvetro.dxsp.dxscript.backend

import com.fenvetro.dxsp.IniValue
import com.fenvetro.dxsp.IniValues

internal class FindCommonOffset(private val iniValues: IniValues) {
    operator fun invoke(isUnderRuntimeCondition: Boolean, values: Array<IniValue>): Int {
        return iniValues.findCommonOffset(isUnderRuntimeCondition, *values)
    }
}
