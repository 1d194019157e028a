/*
 * Acts as a callable reference to IniConst.Companion.ofBoolean, bound to the companion given at
 * construction, and turns a Boolean plus its source region into an IniConst.
 */
package com.fenvetro.dxsp.dxscript.backend

import com.fenvetro.dxsp.IniConst
import com.fenvetro.dxsp.source.SourceCodeRegion
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReferenceImpl

internal class OfBooleanRef(companion: IniConst.Companion) : FunctionReferenceImpl(2, companion, IniConst.Companion::class.java, "ofBoolean", "ofBoolean(ZLcom/fenvetro/dxsp/source/SourceCodeRegion;)Lcom/fenvetro/dxsp/IniConst;", 0), Function2<Boolean, SourceCodeRegion, Any?> {
    override fun invoke(value: Boolean, region: SourceCodeRegion): IniConst {
        // The constructor stores the companion as the receiver, so this cast holds, and arity 2
        // counts only value and region.
        return (receiver as IniConst.Companion).ofBoolean(value, region)
    }
}
