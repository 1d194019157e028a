/*
 * Exposes IniValues.isComputeBarrierPassed as a function value taking an index and series array.
 */
package com.fenvetro.dxsp.dxscript.backend

import com.fenvetro.dxsp.IniValues
import com.fenvetro.dxsp.Series

internal object ComputeBarrierChecker : (Int, Array<Series>) -> Boolean by IniValues::isComputeBarrierPassed
