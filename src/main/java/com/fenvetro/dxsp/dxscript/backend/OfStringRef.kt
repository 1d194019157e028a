/*
 * Acts as a callable reference to IniConst.Companion.ofString, bound to the companion given at
 * construction, and turns a string plus its source region into an IniConst.
 */
package com.fenvetro.dxsp.dxscript.backend

import com.fenvetro.dxsp.IniConst
import com.fenvetro.dxsp.source.SourceCodeRegion
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReferenceImpl

internal class OfStringRef(companion: IniConst.Companion) : FunctionReferenceImpl(2, companion, IniConst.Companion::class.java, "ofString", "ofString(Ljava/lang/String;Lcom/fenvetro/dxsp/source/SourceCodeRegion;)Lcom/fenvetro/dxsp/IniConst;", 0), Function2<String?, SourceCodeRegion, Any?> {
    override fun invoke(value: String?, region: SourceCodeRegion): IniConst {
        // The value may be null and is handed to ofString as is, and the receiver cast holds
        // because the constructor stores the companion.
        return (receiver as IniConst.Companion).ofString(value, region)
    }
}
