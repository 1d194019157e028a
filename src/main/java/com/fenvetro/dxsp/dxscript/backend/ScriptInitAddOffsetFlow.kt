/*
 * Stateless singleton function taking the ScriptInit per call and forwarding from, to and offset
 * to its addOffsetFlow.
 */
package com.fenvetro.dxsp.dxscript.backend

import com.fenvetro.dxsp.ScriptInit
import com.fenvetro.dxsp.Series

internal object ScriptInitAddOffsetFlow : (ScriptInit, Series, Series, Int) -> Unit {
    override fun invoke(scriptInit: ScriptInit, from: Series, to: Series, offset: Int) {
        scriptInit.addOffsetFlow(from, to, offset)
    }
}
