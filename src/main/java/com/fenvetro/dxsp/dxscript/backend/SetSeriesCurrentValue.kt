/*
 * Exposes Series.setCurrentValue as a function value taking the series and a nullable value.
 */
package com.fenvetro.dxsp.dxscript.backend

import com.fenvetro.dxsp.Series

internal object SetSeriesCurrentValue : (Series, Any?) -> Unit by Series::setCurrentValue
