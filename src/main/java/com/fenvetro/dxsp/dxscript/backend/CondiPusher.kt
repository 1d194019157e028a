/*
 * Converts an IniValue to Boolean through unwrapBoolean on the IniValues given at construction.
 */
package com.fenvetro.dxsp.dxscript.backend

import com.fenvetro.dxsp.IniValue
import com.fenvetro.dxsp.IniValues

internal class CondiPusher(private val values: IniValues): (IniValue) -> Boolean {
    override fun invoke(iniVal: IniValue) = values.unwrapBoolean(iniVal)
}
