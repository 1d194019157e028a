/*
 * Adapts ScriptInit.addBackwardRecursiveOffsetFlow to a four-argument function value, passing the
 * from series, the to series and the series set through unchanged.
 */
package com.fenvetro.dxsp.dxscript.backend

import com.fenvetro.dxsp.ScriptInit
import com.fenvetro.dxsp.Series

private object AssignmentBackwardRecursiveOffsetFlow : (ScriptInit, Series, Series, Set<Series>) -> Unit {
    override fun invoke(scriptInit: ScriptInit, from: Series, to: Series, seriesSet: Set<Series>) {
        scriptInit.addBackwardRecursiveOffsetFlow(from, to, seriesSet)
    }
}
