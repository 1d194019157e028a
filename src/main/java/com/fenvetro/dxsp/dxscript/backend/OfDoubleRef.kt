/*
 * Acts as a callable reference to IniConst.Companion.ofDouble, bound to the companion given at
 * construction, and turns a Double plus its source region into an IniConst.
 */
package com.fenvetro.dxsp.dxscript.backend

import com.fenvetro.dxsp.IniConst
import com.fenvetro.dxsp.source.SourceCodeRegion
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReferenceImpl

internal class OfDoubleRef(companion: IniConst.Companion) : FunctionReferenceImpl(2, companion, IniConst.Companion::class.java, "ofDouble", "ofDouble(DLcom/fenvetro/dxsp/source/SourceCodeRegion;)Lcom/fenvetro/dxsp/IniConst;", 0), Function2<Double, SourceCodeRegion, Any?> {
    override fun invoke(value: Double, region: SourceCodeRegion): IniConst {
        // The constructor stores the companion as the receiver, so this cast holds, and arity 2
        // counts only value and region.
        return (receiver as IniConst.Companion).ofDouble(value, region)
    }
}
