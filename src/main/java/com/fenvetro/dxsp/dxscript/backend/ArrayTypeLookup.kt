/*
 * Exposes ScriptInit.getArrType as a function value whose first argument is the ScriptInit
 * receiver.
 */
package com.fenvetro.dxsp.dxscript.backend

import com.fenvetro.dxsp.ScriptInit
import com.fenvetro.dxsp.type.ValueType

internal object ArrayTypeLookup : (ScriptInit, ValueType, Int) -> ValueType by ScriptInit::getArrType
