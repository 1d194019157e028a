/*
 * Exposes addOffsetFlow as a four-argument function of init, source series, target series and
 * offset, and invoke calls the method directly.
 */
package com.fenvetro.dxsp.compiler.jreflect

import com.fenvetro.dxsp.ScriptInit
import com.fenvetro.dxsp.Series
import kotlin.reflect.KFunction4

internal object ScriptInitAddOffsetFlow : KFunction4<ScriptInit, Series, Series, Int, Unit> by ScriptInit::addOffsetFlow {
    override fun invoke(init: ScriptInit, source: Series, target: Series, offset: Int) =
        init.addOffsetFlow(source, target, offset)
}
