/*
 * Exposes Series.region as a read-only property reference that returns the SourceCodeRegion
 * recorded for a series.
 */
package com.fenvetro.dxsp.dxscript.backend

import com.fenvetro.dxsp.Series
import com.fenvetro.dxsp.source.SourceCodeRegion
import kotlin.reflect.KProperty1

internal val SeriesRegionRef: KProperty1<Series, SourceCodeRegion> = Series::region
