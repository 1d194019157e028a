/*
 * Describes one script function: its module and simple name, function type, defaults and docs for
 * each parameter, and docs for the result. Defaults and parameter docs are keyed by parameter
 * index. Name-based lookups therefore resolve the name through the function type first. When no
 * region is given, one is built from the names and the parameter list.
 */
package com.fenvetro.dxsp

import com.fenvetro.dxsp.source.SourceCodeRegion
import com.fenvetro.dxsp.type.FunTypeImpl
import com.fenvetro.dxsp.type.ValueType

data class ScriptMetaImpl @JvmOverloads constructor(
    override val moduleName: String,
    override val simpleName: String,
    override val type: FunTypeImpl,
    internal val paramDefaults: Map<Int, ScriptParamValueImpl> = emptyMap(),
    override val langMeta: ScriptLangMeta? = null,
    val region: SourceCodeRegion = buildRegion(moduleName, simpleName, type),
    override val docString: String? = null,
    internal val paramDocs: Map<Int, String> = emptyMap(),
    override val resultDocString: String? = null,
    private val fieldDocs: Map<String, String> = emptyMap(),
) : ScriptMeta {
    override val fullName = mergeFullName(moduleName, simpleName)

    val resultType: ValueType get() = type.resultType

    override fun getParamDefault(paramName: String): ScriptParamValueImpl? {
        // An unknown parameter name yields null. So does a known parameter that has no default.
        return type.getParam(paramName)?.let { paramDefaults[it.index] }
    }

    override fun getParamDefault(paramIndex: Int): ScriptParamValueImpl? {
        return paramDefaults[paramIndex]
    }

    override fun getParamDocString(paramIndex: Int): String? {
        return paramDocs[paramIndex]
    }

    override fun getParamDocString(paramName: String): String? {
        return type.getParam(paramName)?.let { paramDocs[it.index] }
    }

    override fun getResultDocString(fieldName: String): String? {
        return fieldDocs[fieldName]
    }

    override fun toString(): String  = "$fullName: ${type.toStringWithDefaults(paramDefaults)}"

    private companion object {
        // Synthetic region describing the function and its parameter signature
        private fun buildRegion(moduleName: String, simpleName: String, type: FunTypeImpl): SourceCodeRegion {
            val fullName = mergeFullName(moduleName, simpleName)
            val region = buildString {
                append("internal://")
                // Dots in the full name become path separators.
                append(fullName.replace(".", "/"))
                append("?elemKind=function")
                // With no parameters the fragment is left out, so only the path and the elemKind
                // query remain.
                if (type.params.size > 0) {
                    append("#")
                    // Each parameter becomes name={typeName}, with const+ in front when it is
                    // constant, and the entries are joined by &. For example, a const p of type T
                    // followed by q of type U gives #const+p={T}&q={U}.
                    type.params.joinTo(this, "&") { param ->
                        buildString {
                            if (param.isConst) append("const+")
                            append(param.nameOrIndex)
                            append("={").append(param.type.typeName).append("}")
                        }
                    }
                }
            }
            return SourceCodeRegion.ofSource(region)
        }
    }
}
