/*
 * Wraps ScriptInit.addFromOffsetFlow as a function value that takes the init, a set of source
 * series and one target series.
 */
package com.fenvetro.dxsp.dxscript.backend

import com.fenvetro.dxsp.ScriptInit
import com.fenvetro.dxsp.Series

private object AssignmentFromOffsetFlow : (ScriptInit, Set<Series>, Series) -> Unit {
    override fun invoke(scriptInit: ScriptInit, seriesSet: Set<Series>, to: Series) {
        scriptInit.addFromOffsetFlow(seriesSet, to)
    }
}
