package com.fenvetro.dxsp.dxscript.backend

import com.fenvetro.dxsp.IniConst
import com.fenvetro.dxsp.source.SourceCodeRegion
import com.fenvetro.dxsp.type.EnumTypeImpl

/**
 * Wraps an IniConst.Companion so enum constant creation can be passed as a three-argument
 * function; each call goes to ofEnum.
 */
internal class IniConstEnumFactory(private val companion: IniConst.Companion) :
    (Enum<*>, EnumTypeImpl, SourceCodeRegion) -> IniConst {
    override fun invoke(p1: Enum<*>, p2: EnumTypeImpl, p3: SourceCodeRegion): IniConst {
        return companion.ofEnum(p1, p2, p3)
    }
}
