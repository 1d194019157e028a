/*
 * Wraps the companion's ofEnum factory as a three-argument function value: each call forwards the
 * enum constant, its EnumTypeImpl and the source region unchanged.
 */
package com.fenvetro.dxsp.dxscript.backend

import com.fenvetro.dxsp.IniConst
import com.fenvetro.dxsp.source.SourceCodeRegion
import com.fenvetro.dxsp.type.EnumTypeImpl

internal class IniConstEnumFactory(private val companion: IniConst.Companion) :
    (Enum<*>, EnumTypeImpl, SourceCodeRegion) -> IniConst {
    override fun invoke(value: Enum<*>, type: EnumTypeImpl, region: SourceCodeRegion): IniConst {
        return companion.ofEnum(value, type, region)
    }
}
