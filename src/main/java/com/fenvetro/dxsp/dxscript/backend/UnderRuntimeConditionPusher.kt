/*
 * Function reference that reports whether a ScriptInitContext is under a runtime condition.
 */
package com.fenvetro.dxsp.dxscript.backend

import com.fenvetro.dxsp.ScriptInitContext

internal val UnderRuntimeConditionPusher: (ScriptInitContext) -> Boolean = ScriptInitContext::isUnderRuntimeCondition
