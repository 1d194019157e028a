/*
 * This is a bracket-syntax accessor, and a null receiver fails with NullPointerException instead
 * of yielding null.
 */
package com.fenvetro.dxsp.dxscript.backend

import com.fenvetro.dxsp.IniConst

// Reads IniConst.value.
internal object IniConstValuePusher {
    operator fun get(receiver: IniConst?) = receiver!!.value
}
