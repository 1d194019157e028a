package com.fenvetro.dxsp.dxscript.backend

import com.fenvetro.dxsp.IniConst
import com.fenvetro.dxsp.source.SourceCodeRegion
import com.fenvetro.dxsp.type.EnumTypeImpl

/**
 * Same forwarding as IniConstEnumFactory: each call goes to companion.ofEnum with the arguments in
 * order.
 */
internal class IniConstEnumFactoryAlt(private val companion: IniConst.Companion) :
    (Enum<*>, EnumTypeImpl, SourceCodeRegion) -> IniConst {
    override fun invoke(p1: Enum<*>, p2: EnumTypeImpl, p3: SourceCodeRegion): IniConst {
        return companion.ofEnum(p1, p2, p3)
    }
}
