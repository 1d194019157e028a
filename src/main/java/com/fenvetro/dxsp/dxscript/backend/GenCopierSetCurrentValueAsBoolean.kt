/*
 * A stateless function object that stores a boolean as a Series' current value.
 */
package com.fenvetro.dxsp.dxscript.backend

import com.fenvetro.dxsp.Series

internal object GenCopierSetCurrentValueAsBoolean : (Series, Boolean) -> Unit {
    override operator fun invoke(series: Series, boolean: Boolean) =
        series.setCurrentValueAsBoolean(boolean)
}
