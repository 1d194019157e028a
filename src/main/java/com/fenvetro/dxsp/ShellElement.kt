/*
 * Wraps a named script, constant or type as a ScriptElementMeta. Each variant reports its kind and
 * overrides only the valueAs accessor that matches it, while the other accessors throw
 * IllegalStateException naming the kind, so callers should check kind first. Module and simple
 * names are split from the full name once, at construction.
 */
package com.fenvetro.dxsp

import com.fenvetro.dxsp.source.SourceCodeRegion
import com.fenvetro.dxsp.type.ValueType

sealed class ShellElement(fullName: String) : ScriptElementMeta {
    val moduleName: String
    val simpleName: String
    abstract override val region: SourceCodeRegion

    override val valueAsScript: ScriptMeta
        get() = error("this value has another kind: $kind")

    override val valueAsType: ValueType
        get() = error("this value has another kind: $kind")

    override val valueAsConst: ScriptConst
        get() = error("this value has another kind: $kind")

    data class Script(val scriptClass: ScriptClassImpl) : ShellElement(scriptClass.fullName) {
        override val fullName: String
            get() = scriptClass.fullName
        override val region: SourceCodeRegion
            get() = scriptClass.region
        override val kind: ScriptElementMeta.Kind
            get() = ScriptElementMeta.Kind.SCRIPT
        override val valueAsScript: ScriptMeta
            get() = scriptClass.meta
    }

    data class Const(override val fullName: String, val value: ScriptConstImpl) : ShellElement(fullName) {
        override val region: SourceCodeRegion
            get() = value.region
        override val kind: ScriptElementMeta.Kind
            get() = ScriptElementMeta.Kind.CONST
        override val valueAsConst: ScriptConst
            get() = value
    }

    data class Type(
        override val fullName: String,
        val valueType: ValueType,
        override val region: SourceCodeRegion = SourceCodeRegion.ofUnknown()
    ) : ShellElement(fullName) {
        override val kind: ScriptElementMeta.Kind
            get() = ScriptElementMeta.Kind.TYPE
        override val valueAsType: ValueType
            get() = valueType
    }

    /**
     * Runs inside the superclass constructor, before subclass fields are set, so it splits the
     * constructor argument rather than the overridden fullName property.
     */
    init {
        val (mn, sn) = splitFullName(fullName)
        moduleName = mn
        simpleName = sn
    }
}
