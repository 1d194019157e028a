/*
 * Forwards an offset flow from the source series to the target series to the given ScriptInit,
 * passing the offset unchanged.
 */
package com.fenvetro.dxsp.dxscript.backend

import com.fenvetro.dxsp.ScriptInit
import com.fenvetro.dxsp.Series

internal object AddOffsetFlow {
    operator fun invoke(scriptInit: ScriptInit, source: Series, target: Series, offset: Int) {
        scriptInit.addOffsetFlow(source, target, offset)
    }
}
