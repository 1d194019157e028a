/*
 * Acts as an unbound callable reference to Series.getValue, which reads an untyped value at the
 * given Int offset.
 */
package com.fenvetro.dxsp.dxscript.backend

import com.fenvetro.dxsp.Series
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReferenceImpl

internal object ValueRef : FunctionReferenceImpl(2, Series::class.java, "getValue", "getValue(I)Ljava/lang/Object;", 0), Function2<Series, Int, Any?> {
    /**
     * Returns a nullable value, passed through from getValue unchanged.
     */
    override fun invoke(series: Series, offset: Int): Any? {
        return series.getValue(offset)
    }
}
