/*
 * Acts as an unbound callable reference to Series.setCurrentValue, forwarding an untyped value to
 * the passed Series.
 */
package com.fenvetro.dxsp.dxscript.backend

import com.fenvetro.dxsp.Series
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReferenceImpl

internal object SetCurrentValueRef : FunctionReferenceImpl(2, Series::class.java, "setCurrentValue", "setCurrentValue(Ljava/lang/Object;)V", 0), Function2<Series, Any?, Any?> {
    /**
     * The value may be null and is handed over unchanged.
     */
    override fun invoke(series: Series, value: Any?) {
        series.setCurrentValue(value)
    }
}
