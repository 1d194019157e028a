/*
 * Adds a series to a HashSet and returns false if it was already present.
 */
package com.fenvetro.dxsp.dxscript.backend

import com.fenvetro.dxsp.Series

internal object AddSeries {
    operator fun invoke(set: HashSet<Series>, series: Series): Boolean {
        return set.add(series)
    }
}
