package com.fenvetro.dxsp.compiler.jreflect

import com.fenvetro.dxsp.Series
import com.fenvetro.dxsp.ji.RuntimeSeries

/**
 * Public, unlike its siblings; delegates to Series.toOffsetSeries with the offset argument.
 */
object OffsetSeriesCreatorRef : (Series, Int) -> RuntimeSeries by Series::toOffsetSeries
