/*
 * Exposes the mutable integer Series.initTicks as a property reference that can both read and set
 * it.
 */
package com.fenvetro.dxsp.dxscript.backend

import com.fenvetro.dxsp.Series
import kotlin.reflect.KMutableProperty1

internal val SeriesInitTicksRef: KMutableProperty1<Series, Int> = Series::initTicks
