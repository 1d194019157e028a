/*
 * Exposes ScriptInit.addOffsetFlow as a function value, with the receiving ScriptInit passed
 * first.
 */
package com.fenvetro.dxsp.dxscript.backend

import com.fenvetro.dxsp.ScriptInit
import com.fenvetro.dxsp.Series

internal object OffsetFlowAdder : (ScriptInit, Series, Series, Int) -> Unit by ScriptInit::addOffsetFlow
