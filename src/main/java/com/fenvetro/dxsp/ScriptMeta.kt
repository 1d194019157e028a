/*
 * Describes a script's signature and documentation: its names, function type and optional
 * language, plus lookups of parameter defaults and doc strings by parameter name or index.
 */
package com.fenvetro.dxsp

import com.fenvetro.dxsp.type.FunType

/**
 * Signature and documentation of a script.
 */
interface ScriptMeta {
    val moduleName: String
    val simpleName: String
    val fullName: String
    val type: FunType
    val langMeta: ScriptLangMeta?
    val docString: String?
    val resultDocString: String?

    fun getParamDefault(paramName: String): ScriptParamValue?
    fun getParamDefault(paramIndex: Int): ScriptParamValue?

    fun getParamDocString(paramIndex: Int): String?
    fun getParamDocString(paramName: String): String?

    fun getResultDocString(fieldName: String): String?
}
