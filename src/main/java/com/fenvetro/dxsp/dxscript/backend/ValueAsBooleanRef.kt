/*
 * Acts as an unbound callable reference to Series.getValueAsBoolean. The Int argument goes through
 * unchanged as the offset, and arity 2 counts the Series receiver first.
 */
package com.fenvetro.dxsp.dxscript.backend

import com.fenvetro.dxsp.Series
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReferenceImpl

internal object ValueAsBooleanRef : FunctionReferenceImpl(2, Series::class.java, "getValueAsBoolean", "getValueAsBoolean(I)Z", 0), Function2<Series, Int, Any?> {
    override fun invoke(series: Series, offset: Int): Boolean {
        return series.getValueAsBoolean(offset)
    }
}
