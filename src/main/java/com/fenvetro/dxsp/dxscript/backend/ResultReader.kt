/*
 * Reads the result of a script instance, throwing NullPointerException on null and
 * ClassCastException for a non-ScriptInstance.
 */
package com.fenvetro.dxsp.dxscript.backend

import com.fenvetro.dxsp.ScriptInstance

internal object ResultReader {
    fun get(instance: Any?) = (instance!! as ScriptInstance).result
}
