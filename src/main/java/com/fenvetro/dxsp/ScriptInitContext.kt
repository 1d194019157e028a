/*
 * Holds what a function call sees while its script is being initialized: the shared ScriptInit and
 * its FunContext, the called function's type, argument values keyed by parameter index, and the
 * call and declaration regions. Failed lookups are raised as script exceptions pointing at the
 * call site.
 */
package com.fenvetro.dxsp

import com.fenvetro.dxsp.ji.FunContext
import com.fenvetro.dxsp.source.SourceCodeRegion
import com.fenvetro.dxsp.type.FunTypeImpl
import com.fenvetro.dxsp.type.RecTypeImpl
import com.fenvetro.dxsp.type.ValueType

class ScriptInitContext(
    val init: ScriptInit,
    private val funType: FunTypeImpl,
    private val argValues: Map<Int, IniValue>,
    val callsiteRegion: SourceCodeRegion,
    val declarationRegion: SourceCodeRegion,
    val isUnderRuntimeCondition: Boolean
) {
    val funCtx: FunContext = init.funCtx
    fun getParamValue(paramIndex: Int) = argValues[paramIndex]
    fun getParamValueOrThrow(paramIndex: Int) = getParamValue(paramIndex)
        ?: throw scriptException("value is not found for parameter #$paramIndex", callsiteRegion)
    val funResultType: ValueType
        get() =  funType.resultType
    /**
     * The name "out" yields the whole result type; any other name is looked up as a field, so the
     * result type must then be a RecTypeImpl.
     */
    fun getResultOrFieldType(fieldNameOrDefault: String): ValueType {
        val rt = funType.resultType
        return if (fieldNameOrDefault == "out")
            rt
        else
            (rt as RecTypeImpl).getField(fieldNameOrDefault)?.type
                ?: throw scriptException("expected result record to have field `$fieldNameOrDefault`", callsiteRegion)
    }
    fun createResultRecBuilder() = IniRec.Builder(funType.resultType as RecTypeImpl, callsiteRegion)

    /**
     * Expects a record result with an "attributes" field whose type is itself a record.
     */
    fun createAttributesRecBuilder(): IniRec.Builder {
        val recRes = funType.resultType as RecTypeImpl
        val field = recRes.getField("attributes")!!
        val attrRec = field.type as RecTypeImpl
        return IniRec.Builder(attrRec, callsiteRegion)
    }

    override fun toString() = "$declarationRegion: closure $funType @ $callsiteRegion"
}
