/*
 * Exposes Series.getValue as a function value taking the series and an Int, returning a nullable
 * result.
 */
package com.fenvetro.dxsp.dxscript.backend

import com.fenvetro.dxsp.Series

internal object ReadSeriesValue : (Series, Int) -> Any? by Series::getValue
