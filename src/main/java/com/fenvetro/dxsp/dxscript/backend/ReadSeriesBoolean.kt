/*
 * Exposes Series.getValueAsBoolean as a function value taking the series and an Int.
 */
package com.fenvetro.dxsp.dxscript.backend

import com.fenvetro.dxsp.Series

internal object ReadSeriesBoolean : (Series, Int) -> Boolean by Series::getValueAsBoolean
