/*
 * Removes a series from a HashSet and returns false if it was not present.
 */
package com.fenvetro.dxsp.dxscript.backend

import com.fenvetro.dxsp.Series

internal object RemoveSeries {
    operator fun invoke(set: HashSet<Series>, series: Series): Boolean {
        return set.remove(series)
    }
}
