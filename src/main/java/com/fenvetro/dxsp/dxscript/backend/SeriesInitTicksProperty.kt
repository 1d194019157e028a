/*
 * Acts as a mutable property reference to Series.initTicks, reading and writing it on a receiver
 * cast to Series.
 */
package com.fenvetro.dxsp.dxscript.backend

import com.fenvetro.dxsp.Series
import kotlin.jvm.internal.MutablePropertyReference1Impl

internal object SeriesInitTicksProperty : MutablePropertyReference1Impl(Series::class.java, "initTicks", "getInitTicks()I", 0) {
    override fun get(receiver: Any?): Any? {
        return (receiver as Series).initTicks
    }

    /**
     * Accepts any Number and truncates it with toInt, so 7.9 stores 7, while a null or non-Number
     * value makes the cast throw.
     */
    override fun set(receiver: Any?, value: Any?) {
        (receiver as Series).initTicks = (value as Number).toInt()
    }
}
