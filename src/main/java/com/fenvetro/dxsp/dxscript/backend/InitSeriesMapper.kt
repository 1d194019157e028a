/*
 * Exposes ScriptInit.toSeries as a function value that turns an init and its IniValue into a
 * Series.
 */
package com.fenvetro.dxsp.dxscript.backend

import com.fenvetro.dxsp.IniValue
import com.fenvetro.dxsp.ScriptInit
import com.fenvetro.dxsp.Series

internal object InitSeriesMapper : (ScriptInit, IniValue) -> Series by ScriptInit::toSeries
