/*
 * Acts as an unbound callable reference to Series.setCurrentValueAsBoolean, forwarding the Boolean
 * to the passed Series. SetBooleanFirstBranch targets the same method with the same signature.
 */
package com.fenvetro.dxsp.dxscript.backend

import com.fenvetro.dxsp.Series
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReferenceImpl

internal object SetBooleanSecondBranch : FunctionReferenceImpl(2, Series::class.java, "setCurrentValueAsBoolean", "setCurrentValueAsBoolean(Z)V", 0), Function2<Series, Boolean, Any?> {
    override fun invoke(series: Series, value: Boolean) {
        series.setCurrentValueAsBoolean(value)
    }
}
