/*
 * Names Series::toOffsetSeries as a public singleton KFunction2 from a Series and an Int to a
 * RuntimeSeries.
 */
package com.fenvetro.dxsp.compiler.jreflect

import com.fenvetro.dxsp.Series
import com.fenvetro.dxsp.ji.RuntimeSeries
import kotlin.reflect.KFunction2

object OffsetSeriesCreatorRef : KFunction2<Series, Int, RuntimeSeries> by Series::toOffsetSeries
