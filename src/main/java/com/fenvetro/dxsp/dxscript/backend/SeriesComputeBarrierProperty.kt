/*
 * Singleton mutable property reference to Series.computeBarrier, for reads and writes.
 */
package com.fenvetro.dxsp.dxscript.backend

import com.fenvetro.dxsp.Series
import kotlin.reflect.KMutableProperty1

internal object SeriesComputeBarrierProperty : KMutableProperty1<Series, Int> by Series::computeBarrier
