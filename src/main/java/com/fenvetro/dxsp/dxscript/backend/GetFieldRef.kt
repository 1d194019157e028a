/*
 * Acts as an unbound callable reference to IniRec.getField, looking up a field by name on the
 * IniRec passed first.
 */
package com.fenvetro.dxsp.dxscript.backend

import com.fenvetro.dxsp.IniRec
import com.fenvetro.dxsp.IniValue
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReferenceImpl

internal object GetFieldRef : FunctionReferenceImpl(2, IniRec::class.java, "getField", "getField(Ljava/lang/String;)Lcom/fenvetro/dxsp/IniValue;", 0), Function2<IniRec, String, Any?> {
    /**
     * May return null, because getField's nullable result is passed straight through.
     */
    override fun invoke(rec: IniRec, fieldName: String): IniValue? {
        return rec.getField(fieldName)
    }
}
