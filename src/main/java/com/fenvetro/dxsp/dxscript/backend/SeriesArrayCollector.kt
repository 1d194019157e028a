/*
 * Exposes IniValues.collectSeriesToArray as a function value that turns an IniValue into a series
 * array.
 */
package com.fenvetro.dxsp.dxscript.backend

import com.fenvetro.dxsp.IniValue
import com.fenvetro.dxsp.IniValues
import com.fenvetro.dxsp.Series

internal object SeriesArrayCollector : (IniValue) -> Array<Series> by IniValues::collectSeriesToArray
