/*
 * Holds a literal constant together with its type and source region, for use as an initializer
 * value. The payload is stored as nullable. `value` rejects null with a script exception, while
 * `nullableValue` exposes it as is. `toScriptConst` converts by type into the matching
 * `ScriptConstImpl` factory, and `fork` hands back the same instance.
 */
package com.fenvetro.dxsp

import com.fenvetro.dxsp.source.SourceCodeRegion
import com.fenvetro.dxsp.type.EnumType
import com.fenvetro.dxsp.type.EnumTypeImpl
import com.fenvetro.dxsp.type.PrimType
import com.fenvetro.dxsp.type.ValueType

data class IniConst(
    private val v: Any?,
    override val type: ValueType,
    override val region: SourceCodeRegion
) : IniValue() {
    override val isInitialized: Boolean get() = true
    override val isConst: Boolean get() = true
    val nullableValue: Any? get() = v
    /**
     * The error points at this constant's own source region.
     */
    val value: Any get() = v ?: throw scriptException("value was not expected to be null", region)

    /**
     * Each cast expects the stored value to match the type's kind. A null STR value throws from
     * `value` before `ofStr` is reached. Types other than NUM, BOOL, STR or an enum throw
     * `UnsupportedOperationException`.
     */
    fun toScriptConst(): ScriptConstImpl =
        when (type) {
            PrimType.NUM -> ScriptConstImpl.ofNum(value as Double, region)
            PrimType.BOOL -> ScriptConstImpl.ofBool(value as Boolean, region)
            PrimType.STR -> ScriptConstImpl.ofStr(value as String, region)
            is EnumType -> ScriptConstImpl.ofEnum(value as Enum<*>, type, region)
            else -> throw UnsupportedOperationException("type: $type")
        }

    /**
     * Returns this instance itself rather than a copy.
     */
    override fun fork(forkContext: ForkContextImpl): IniConst = this

    companion object {
        @JvmStatic
        fun ofBoolean(value: Boolean, region: SourceCodeRegion): IniConst = IniConst(value, PrimType.BOOL, region)
        @JvmStatic
        fun ofDouble(value: Double, region: SourceCodeRegion): IniConst = IniConst(value, PrimType.NUM, region)
        @JvmStatic
        fun ofString(value: String?, region: SourceCodeRegion): IniConst = IniConst(value, PrimType.STR, region)
        @JvmStatic
        fun ofEnum(value: Enum<*>, type: EnumTypeImpl, region: SourceCodeRegion): IniConst = IniConst(value, type, region)
    }
}
