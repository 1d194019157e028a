/*
 * Stores a constant as an untyped value tagged with its ValueType. Because the constructor is
 * private, the ofBool, ofNum, ofStr and ofEnum factories are the only way in, each pairing a
 * Kotlin value with its type and using an unknown region by default. The valueAs getters cast
 * directly, so reading one that does not match the type throws ClassCastException.
 */
package com.fenvetro.dxsp

import com.fenvetro.dxsp.source.SourceCodeRegion
import com.fenvetro.dxsp.type.EnumType
import com.fenvetro.dxsp.type.PrimType
import com.fenvetro.dxsp.type.ValueType

/**
 * Equal by type and value; the region is left out.
 */
class ScriptConstImpl private constructor(
    val value: Any,
    override val type: ValueType,
    val region: SourceCodeRegion
) : ScriptConst {
    override val valueAsBoolean: Boolean get() = value as Boolean
    override val valueAsDouble: Double get() = value as Double
    override val valueAsString: String get() = value as String
    override val valueAsEnum: Enum<*> get() = value as Enum<*>

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ScriptConstImpl) return false
        return type == other.type && value == other.value
    }

    /**
     * Combines the same two fields as equals, so ofNum(1.0) built at two regions compares equal
     * and hashes alike.
     */
    override fun hashCode(): Int = 31 * type.hashCode() + value.hashCode()

    override fun toString(): String = value.toString()

    companion object {
        // JvmOverloads adds Java overloads that leave out the region.
        @JvmStatic
        @JvmOverloads
        fun ofBool(value: Boolean, region: SourceCodeRegion = SourceCodeRegion.ofUnknown()) =
            ScriptConstImpl(value, PrimType.BOOL, region)

        @JvmStatic
        @JvmOverloads
        fun ofNum(value: Double, region: SourceCodeRegion = SourceCodeRegion.ofUnknown()) =
            ScriptConstImpl(value, PrimType.NUM, region)

        @JvmStatic
        @JvmOverloads
        fun ofStr(value: String, region: SourceCodeRegion = SourceCodeRegion.ofUnknown()) =
            ScriptConstImpl(value, PrimType.STR, region)

        @JvmStatic
        @JvmOverloads
        fun ofEnum(value: Enum<*>, type: EnumType, region: SourceCodeRegion = SourceCodeRegion.ofUnknown()) =
            ScriptConstImpl(value, type, region)
    }
}
