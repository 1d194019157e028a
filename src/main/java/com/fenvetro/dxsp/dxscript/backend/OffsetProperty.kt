/*
 * Acts as a read-only property reference to Series.offset.
 */
package com.fenvetro.dxsp.dxscript.backend

import com.fenvetro.dxsp.Series
import kotlin.jvm.internal.PropertyReference1Impl

internal object OffsetProperty : PropertyReference1Impl(Series::class.java, "offset", "getOffset()I", 0) {
    override fun get(receiver: Any?): Any? {
        // Casts the argument to Series and returns its offset boxed as an Int.
        return (receiver as Series).offset
    }
}
