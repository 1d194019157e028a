/*
 * Acts as an unbound callable reference to ScriptInit.getEnumType: given a ScriptInit and an enum
 * class, it returns the EnumTypeImpl that this ScriptInit supplies for that class.
 */
package com.fenvetro.dxsp.dxscript.backend

import com.fenvetro.dxsp.ScriptInit
import com.fenvetro.dxsp.type.EnumTypeImpl
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReferenceImpl

internal object EnumTypeRef : FunctionReferenceImpl(2, ScriptInit::class.java, "getEnumType", "getEnumType(Ljava/lang/Class;)Lcom/fenvetro/dxsp/type/EnumTypeImpl;", 0), Function2<ScriptInit, Class<out Enum<*>>, Any?> {
    override fun invoke(scriptInit: ScriptInit, enumClass: Class<out Enum<*>>): EnumTypeImpl {
        return scriptInit.getEnumType(enumClass)
    }
}
