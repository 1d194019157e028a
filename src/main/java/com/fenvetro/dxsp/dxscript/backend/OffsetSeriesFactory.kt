/*
 * Exposes ScriptInit.createOffsetSeriesOfBoxed as a function value: first the ScriptInit receiver,
 * then the type, an Int and the source region.
 */
package com.fenvetro.dxsp.dxscript.backend

import com.fenvetro.dxsp.ScriptInit
import com.fenvetro.dxsp.Series
import com.fenvetro.dxsp.source.SourceCodeRegion
import com.fenvetro.dxsp.type.ValueType

internal object OffsetSeriesFactory : (ScriptInit, ValueType, Int, SourceCodeRegion) -> Series
    by ScriptInit::createOffsetSeriesOfBoxed
