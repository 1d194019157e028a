package com.fenvetro.dxsp.dxscript.backend

import com.fenvetro.dxsp.Series
import kotlin.reflect.KProperty1

// KProperty1<Series, Int>
internal val SeriesOffsetRef: KProperty1<Series, Int> = Series::offset
