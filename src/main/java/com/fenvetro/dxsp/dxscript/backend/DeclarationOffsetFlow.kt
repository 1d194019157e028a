/*
 * Hands a from series, a to series and an integer offset to ScriptInit.addOffsetFlow as a
 * four-argument function object.
 */
package com.fenvetro.dxsp.dxscript.backend

import com.fenvetro.dxsp.ScriptInit
import com.fenvetro.dxsp.Series

private object DeclarationOffsetFlow : (ScriptInit, Series, Series, Int) -> Unit {
    override fun invoke(scriptInit: ScriptInit, from: Series, to: Series, offset: Int) {
        scriptInit.addOffsetFlow(from, to, offset)
    }
}
