/*
 * Function object that fetches the input parameter value at an index through
 * ScriptInitContext.getParamValueOrThrow.
 */
package com.fenvetro.dxsp.dxscript.backend

import com.fenvetro.dxsp.IniValue
import com.fenvetro.dxsp.ScriptInitContext

internal object InputVarParamGetter: (ScriptInitContext, Int) -> IniValue {
    override fun invoke(sInit: ScriptInitContext, idx: Int) = sInit.getParamValueOrThrow(idx)
}
