/*
 * Reads the computation of a script instance, throwing NullPointerException on null and
 * ClassCastException if it is not a ScriptInstance.
 */
package com.fenvetro.dxsp.dxscript.backend

import com.fenvetro.dxsp.ScriptInstance

internal object ComputationGetter {
    fun get(instance: Any?) = (instance!! as ScriptInstance).computation
}
