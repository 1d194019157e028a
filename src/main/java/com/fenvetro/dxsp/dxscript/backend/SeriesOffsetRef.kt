/*
 * Exposes Series.offset as a read-only property reference that returns the series' integer offset.
 */
package com.fenvetro.dxsp.dxscript.backend

import com.fenvetro.dxsp.Series
import kotlin.reflect.KProperty1

internal val SeriesOffsetRef: KProperty1<Series, Int> = Series::offset
