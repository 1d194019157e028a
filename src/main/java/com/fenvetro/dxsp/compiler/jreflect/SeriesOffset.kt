/*
 * Exposes the offset property of a Series as a one-argument function that reads it directly.
 */
package com.fenvetro.dxsp.compiler.jreflect

import com.fenvetro.dxsp.Series
import kotlin.reflect.KProperty1

internal object SeriesOffset : KProperty1<Series, Int> by Series::offset {
    override fun invoke(receiver: Series) =
        receiver.offset
}
