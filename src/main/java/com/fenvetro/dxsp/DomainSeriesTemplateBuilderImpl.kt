/*
 * Collects a domain series' name, result type, parameters and delegate provider through chained
 * setters, then assembles them into a template in build. Each setter returns the builder itself
 * via apply, so calls can come in any order. Parameters are checked and their default expressions
 * parsed as they are added, while the simple name and result type are only checked for presence at
 * build time. build turns the parameter list into a function type plus index-keyed maps of
 * defaults and docs, wraps these in script metadata and pairs that with the provider, which may
 * still be null.
 */
package com.fenvetro.dxsp

import com.fenvetro.dxsp.type.ClassType
import com.fenvetro.dxsp.type.EnumType
import com.fenvetro.dxsp.type.FunKind
import com.fenvetro.dxsp.type.FunTypeImpl
import com.fenvetro.dxsp.type.ValueType

class DomainSeriesTemplateBuilderImpl : DomainSeriesTemplate.Builder {
    /**
     * Starts with a non-null value, so build never fails for a missing module name, unlike
     * simpleName and resultType.
     */
    private var moduleName: String = ""
    private var simpleName: String? = null
    private var resultType: ValueType? = null
    private var resultDocString: String? = null
    /**
     * List position is the parameter's index: it fixes its place in the function type and is the
     * key in paramDefaults and paramDocs. Duplicate names are not rejected here.
     */
    private val params = mutableListOf<Param>()
    private var delegateProvider: DomainSeriesDelegate.Provider? = null

    override fun setModuleName(moduleName: String): DomainSeriesTemplate.Builder = apply {
        this.moduleName = moduleName
    }

    override fun setSimpleName(simpleName: String): DomainSeriesTemplate.Builder = apply {
        this.simpleName = simpleName
    }

    /**
     * Overwrites both parts at once; a later setModuleName or setSimpleName replaces just one
     * half.
     */
    override fun setFullName(fullName: String): DomainSeriesTemplate.Builder = apply {
        val (m, s) = splitFullName(fullName)
        moduleName = m
        simpleName = s
    }

    override fun setResultType(type: ValueType): DomainSeriesTemplate.Builder = apply {
        // The check runs before assignment, so a rejected type throws and leaves any earlier
        // result type in place.
        checkResultType(type)
        resultType = type
    }

    override fun setResultDocString(docString: String): DomainSeriesTemplate.Builder = apply {
        resultDocString = docString
    }

    override fun addParam(name: String, type: ValueType): DomainSeriesTemplate.Builder = apply {
        addParamImpl(name, type, null, null)
    }

    override fun addParam(name: String, type: ValueType, docString: String): DomainSeriesTemplate.Builder = apply {
        addParamImpl(name, type, null, docString)
    }

    override fun addOptionalParam(
        name: String,
        type: ValueType,
        defaultValueExpr: String
    ): DomainSeriesTemplate.Builder = apply {
        addParamImpl(name, type, defaultValueExpr, null)
    }

    override fun addOptionalParam(
        name: String,
        type: ValueType,
        defaultValueExpr: String,
        docString: String
    ): DomainSeriesTemplate.Builder = apply {
        addParamImpl(name, type, defaultValueExpr, docString)
    }

    override fun setDelegateProvider(delegateProvider: DomainSeriesDelegate.Provider): DomainSeriesTemplateBuilderImpl = apply {
        this.delegateProvider = delegateProvider
    }

    override fun build(): DomainSeriesTemplate {
        // Missing simpleName or resultType fails here with IllegalStateException, not in the
        // setters.
        val simpleName = this.simpleName ?: throw IllegalStateException("simpleName is not set")
        val resultType = this.resultType ?: throw IllegalStateException("resultType is not set")
        val funTypeBuilder = FunTypeImpl.Builder(FunKind.LIGHT)
        params.forEach { param ->
            funTypeBuilder.addParam(param.type, true, param.defaultValue != null, param.name)
        }
        val funType = funTypeBuilder.andResult(resultType)

        // For params [a, b = "2"] with a numeric b, paramDefaults is {1 -> constant 2.0};
        // parameters without a default or doc are simply absent from these maps.
        val paramDefaults = params.mapIndexedNotNull { i, p -> p.defaultValue?.let { i to ScriptParamValueImpl.ofConst(it) } }.toMap()
        val paramDocs = params.mapIndexedNotNull { i, p -> p.docString?.let { i to it } }.toMap()
        val meta = ScriptMetaImpl(
            moduleName = moduleName,
            simpleName = simpleName,
            type = funType,
            paramDefaults = paramDefaults,
            resultDocString = resultDocString,
            paramDocs = paramDocs
        )
        return DomainSeriesTemplateImpl(meta, delegateProvider)
    }

    private fun addParamImpl(name: String, type: ValueType, defaultValueExpr: String?, docString: String?) {
        validateSimpleName(name)
        checkParamType(type)
        val defaultValue = defaultValueExpr?.let { parseParamValue(it, type) }
        params.add(Param(name, type, defaultValue, docString))
    }

    private fun parseParamValue(expr: String, type: ValueType): ScriptConstImpl {
        return when {
            type.isNum -> ScriptConstImpl.ofNum(expr.toDouble())
            // toBoolean yields true only for "true" in any letter case; every other text becomes
            // false without an error.
            type.isBool -> ScriptConstImpl.ofBool(expr.toBoolean())
            type.isStr -> ScriptConstImpl.ofStr(expr)
            type is EnumType -> {
                // Looks the expression up among the enum's values; an unknown name throws
                // IllegalArgumentException naming the enum class.
                val enumValue = type.getEnumValueOrNull(expr)
                    ?: throw IllegalArgumentException("unexpected value for enum ${type.enumClass}: '$expr'")
                ScriptConstImpl.ofEnum(enumValue, type)
            }
            else -> throw IllegalStateException("unexpected type: $type")
        }
    }

    /**
     * Result types may be arrays, any or class types as well, which parameters may not.
     */
    private fun checkResultType(type: ValueType) {
        require(
            type.isPrim || type.isEnum || type.isArr || type.isAny || type is ClassType
        ) { "not supported type of result for data: $type" }
    }

    private fun checkParamType(type: ValueType) {
        require(
            type.isPrim || type.isEnum
        ) { "not supported type of parameter for data: $type" }
    }

    /**
     * Holds the already-parsed default constant, not the raw expression text.
     */
    private data class Param(
        val name: String,
        val type: ValueType,
        val defaultValue: ScriptConstImpl? = null,
        val docString: String? = null
    )

}
