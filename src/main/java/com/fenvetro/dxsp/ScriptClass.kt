/*
 * Pairs a script's metadata with its function type.
 */
package com.fenvetro.dxsp

import com.fenvetro.dxsp.type.FunType

interface ScriptClass {
    val meta: ScriptMeta
    val type: FunType
}
