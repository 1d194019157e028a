package com.fenvetro.dxsp.compiler.jreflect

import com.fenvetro.dxsp.ScriptInit
import com.fenvetro.dxsp.Series

/**
 * Function-object form of ScriptInit.addOffsetFlow, linking source to target at the given offset.
 */
internal object ScriptInitAddOffsetFlow : (ScriptInit, Series, Series, Int) -> Unit {
    override fun invoke(init: ScriptInit, source: Series, target: Series, offset: Int) =
        init.addOffsetFlow(source, target, offset)
}
