package com.fenvetro.dxsp.dxscript.backend

import com.fenvetro.dxsp.source.SourceCodeRegion
import kotlin.reflect.KProperty1

/**
 * Exposes SourceCodeRegion's sourceCodeId as a reflective, untyped property reference.
 */
internal val SourceCodeIdGetter: KProperty1<SourceCodeRegion, *> = SourceCodeRegion::sourceCodeId
