/*
 * Acts as an unbound callable reference to Series.setCurrentValueAsDouble, forwarding the Double
 * to the Series that is passed as the first argument.
 */
package com.fenvetro.dxsp.dxscript.backend

import com.fenvetro.dxsp.Series
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReferenceImpl

internal object SetCurrentValueAsDoubleRef : FunctionReferenceImpl(2, Series::class.java, "setCurrentValueAsDouble", "setCurrentValueAsDouble(D)V", 0), Function2<Series, Double, Any?> {
    override fun invoke(series: Series, value: Double) {
        series.setCurrentValueAsDouble(value)
    }
}
