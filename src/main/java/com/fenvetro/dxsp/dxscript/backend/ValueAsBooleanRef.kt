package com.fenvetro.dxsp.dxscript.backend

import com.fenvetro.dxsp.Series
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Unbound reference: the Series receiver first, then the int index handed to getValueAsBoolean.
 */
internal object ValueAsBooleanRef : FunctionReferenceImpl(2, Series::class.java, "getValueAsBoolean", "getValueAsBoolean(I)Z", 0), Function2<Series, Int, Any?> {
    override fun invoke(p1: Series, p2: Int): Boolean {
        return p1.getValueAsBoolean(p2)
    }
}
