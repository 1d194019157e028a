/*
 * Exposes ScriptInit.getEnumType as a function value, with the receiving ScriptInit passed as its
 * first argument.
 */
package com.fenvetro.dxsp.dxscript.backend

import com.fenvetro.dxsp.ScriptInit
import com.fenvetro.dxsp.type.EnumTypeImpl

internal object EnumTypeLookup : (ScriptInit, Class<out Enum<*>>) -> EnumTypeImpl by ScriptInit::getEnumType
