/*
 * Exposes ScriptInit.toSeries as a function value, with the receiving ScriptInit passed first and
 * the IniValue second.
 */
package com.fenvetro.dxsp.dxscript.backend

import com.fenvetro.dxsp.IniValue
import com.fenvetro.dxsp.ScriptInit
import com.fenvetro.dxsp.Series

internal object SeriesFromIniValue : (ScriptInit, IniValue) -> Series by ScriptInit::toSeries
