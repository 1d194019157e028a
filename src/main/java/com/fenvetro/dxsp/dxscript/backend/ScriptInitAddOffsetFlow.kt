package com.fenvetro.dxsp.dxscript.backend

import com.fenvetro.dxsp.ScriptInit
import com.fenvetro.dxsp.Series

/**
 * Forwards the two series and the Int offset to addOffsetFlow in the same order.
 */
internal object ScriptInitAddOffsetFlow : (ScriptInit, Series, Series, Int) -> Unit {
    override fun invoke(p1: ScriptInit, p2: Series, p3: Series, p4: Int) {
        p1.addOffsetFlow(p2, p3, p4)
    }
}
