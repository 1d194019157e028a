/*
 * Exposes ScriptClassImpl's depFunByUseSymbol as a reflective, untyped property reference.
 */
package com.fenvetro.dxsp.dxscript.backend

import com.fenvetro.dxsp.ScriptClassImpl
import kotlin.reflect.KProperty1

internal val DepFunByUseSymbolGetter: KProperty1<ScriptClassImpl, *> = ScriptClassImpl::depFunByUseSymbol
