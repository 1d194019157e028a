/*
 * Exposes ScriptInitContext's declarationRegion as a reflective, untyped property reference.
 */
package com.fenvetro.dxsp.dxscript.backend

import com.fenvetro.dxsp.ScriptInitContext
import kotlin.reflect.KProperty1

internal val DeclarationRegionGetter: KProperty1<ScriptInitContext, *> = ScriptInitContext::declarationRegion
