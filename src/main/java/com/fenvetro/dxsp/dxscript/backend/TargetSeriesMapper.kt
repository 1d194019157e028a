/*
 * Exposes Series.toOffsetSeries as a function value that maps a series and an offset to a
 * RuntimeSeries.
 */
package com.fenvetro.dxsp.dxscript.backend

import com.fenvetro.dxsp.Series
import com.fenvetro.dxsp.ji.RuntimeSeries

internal object TargetSeriesMapper : (Series, Int) -> RuntimeSeries by Series::toOffsetSeries
