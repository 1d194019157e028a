/*
 * Describes an input series that scripts can refer to by name. It has a module name and a simple
 * name, or a full name, plus a result type and named parameters, some with a default given as an
 * expression string, and an optional delegate provider. Each setter on Builder returns the builder
 * for chaining, and build produces the template. getParamValue reports only arguments actually
 * bound.
 */
package com.fenvetro.dxsp

import com.fenvetro.dxsp.type.ValueType

/**
 * Declares an input (domain) series that scripts can name; built with [Builder].
 */
interface DomainSeriesTemplate {
    fun getModuleName(): String
    fun getSimpleName(): String
    val fullName: String
    val resultType: ValueType

    /**
     * The bound argument only, without defaults.
     */
    fun getParamValue(name: String): ScriptConst?

    interface Builder {
        fun setModuleName(moduleName: String): Builder
        fun setSimpleName(simpleName: String): Builder
        fun setFullName(fullName: String): Builder
        fun setResultType(type: ValueType): Builder
        fun setResultDocString(docString: String): Builder
        fun addParam(name: String, type: ValueType): Builder
        fun addParam(name: String, type: ValueType, docString: String): Builder
        fun addOptionalParam(name: String, type: ValueType, defaultValueExpr: String): Builder
        fun addOptionalParam(name: String, type: ValueType, defaultValueExpr: String, docString: String): Builder
        fun setDelegateProvider(delegateProvider: DomainSeriesDelegate.Provider): Builder
        fun build(): DomainSeriesTemplate
    }
}
