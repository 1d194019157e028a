/*
 * Describes a script class through its metadata, the script classes bound to its use symbols and
 * an optional backing method. Its name, type and region accessors all read from the metadata.
 */
package com.fenvetro.dxsp

import com.fenvetro.dxsp.source.SourceCodeRegion
import com.fenvetro.dxsp.type.FunTypeImpl

open class ScriptClassImpl @JvmOverloads constructor(
    override val meta: ScriptMetaImpl,
    val depFunByUseSymbol: Map<Symbol, ScriptClassImpl> = emptyMap(),
    val backingMethod: ScriptBackingMethod? = null
) : ScriptClass {

    constructor(meta: ScriptMetaImpl, backingMethod: ScriptBackingMethod?) :
            this(meta, emptyMap(), backingMethod)

    override val type: FunTypeImpl get() = meta.type
    val simpleName: String get() = meta.simpleName
    val moduleName: String get() = meta.moduleName
    val fullName: String get() = meta.fullName
    val region: SourceCodeRegion get() = meta.region
    val namedType: String get() = "$fullName: ${type.typeName}"

    /**
     * This throws unless a subclass overrides it to create instances.
     */
    open fun newInstance(ctx: ScriptInitContext): ScriptInstance {
        throw UnsupportedOperationException()
    }

    override fun toString(): String = meta.toString()
}
