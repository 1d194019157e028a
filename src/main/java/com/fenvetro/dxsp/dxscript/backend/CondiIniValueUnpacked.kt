/*
 * The get operator allows bracket syntax, and a null receiver throws NullPointerException.
 */
package com.fenvetro.dxsp.dxscript.backend

import com.fenvetro.dxsp.IniValue

// Reads IniValue.unpacked.
internal object CondiIniValueUnpacked {
    operator fun get(receiver: IniValue?) = receiver!!.unpacked
}
