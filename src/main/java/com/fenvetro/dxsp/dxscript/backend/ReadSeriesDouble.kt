/*
 * Exposes Series.getValueAsDouble as a function value taking the series and an Int.
 */
package com.fenvetro.dxsp.dxscript.backend

import com.fenvetro.dxsp.Series

internal object ReadSeriesDouble : (Series, Int) -> Double by Series::getValueAsDouble
