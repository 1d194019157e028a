/*
 * Wraps script metadata together with constant arguments keyed by parameter index and a source
 * region, so that it can act as a domain series template. A parameter name resolves through
 * meta.type's parameter list to an index, and that index is looked up in args. fork builds a copy
 * with new args or a new region, reusing the same meta and delegate provider. toString lists every
 * declared parameter with its bound value, or else the meta default.
 */
package com.fenvetro.dxsp

import com.fenvetro.dxsp.source.SourceCodeRegion
import com.fenvetro.dxsp.type.ValueType

class DomainSeriesTemplateImpl(val meta: ScriptMetaImpl,
                                        val delegateProvider: DomainSeriesDelegate.Provider? = null,
                                        val args: Map<Int, ScriptConstImpl> = emptyMap(),
                                        internal val region: SourceCodeRegion = SourceCodeRegion.ofUnknown()
                                     ): DomainSeriesTemplate
{
    // Read once from meta when the template is built, so later changes to meta.resultType are not
    // seen.
    override val resultType: ValueType = meta.resultType

    fun fork(args: Map<Int, ScriptConstImpl> = this.args, region: SourceCodeRegion = this.region)
        = DomainSeriesTemplateImpl(meta, delegateProvider, args, region)

    override fun getModuleName(): String = meta.moduleName
    override fun getSimpleName(): String = meta.simpleName
    override val fullName: String get() = meta.fullName
    // Gives null when the name is not a declared parameter or no argument is bound at its index;
    // unlike toString, this does not fall back to the meta default.
    override fun getParamValue(name: String): ScriptConst? =
        meta.type.getParam(name)?.let { args[it.index] }

    override fun toString(): String {
        val argStr = meta.type.params.joinToString { p -> "${p.name}=${getParamValueString(p.name)}" }
        return "$fullName($argStr)"
    }

    // Example: for parameter "n" at index 0 with args empty and a default of 5, this gives "5";
    // with no default it gives "", so toString shows "n=".
    private fun getParamValueString(name: String?): String {
        val arg = name?.let {
            meta.type.getParam(name)?.let {
                args[it.index]?.toString()
            } ?: meta.getParamDefault(name)?.toString()
        }
        return arg ?: ""
    }
}
