package com.fenvetro.dxsp.compiler.jreflect

import com.fenvetro.dxsp.Series

/**
 * Function-object form of reading Series.offset.
 */
internal object SeriesOffset : (Series) -> Int {
    override fun invoke(receiver: Series) =
        receiver.offset
}
