/*
 * Holds one script parameter value of one of three kinds: a constant (ScriptConstImpl), a data
 * template (DomainSeriesTemplateImpl) or a class reference (ScriptClassImpl). The payload is
 * stored untyped in value, and each accessor casts it back to the type its kind implies. The
 * companion factories are the only constructors; they pair a kind with its payload and take the
 * value type and source region from that payload. toIniValue turns the value into its
 * initialization-time form. FactoryImpl adapts the interface factory to the companion functions
 * and resolves enum types through a ValueTypeFactory.
 */
package com.fenvetro.dxsp

import com.fenvetro.dxsp.source.SourceCodeRegion
import com.fenvetro.dxsp.type.EnumType
import com.fenvetro.dxsp.type.PrimType
import com.fenvetro.dxsp.type.ValueType
import com.fenvetro.dxsp.type.ValueTypeFactory

class ScriptParamValueImpl private constructor(
    override val kind: ScriptParamValue.Kind,
    private val value: Any,
    override val type: ValueType,
    internal val region: SourceCodeRegion
) : ScriptParamValue {

    /**
     * Only the DATA kind is non-constant, so REF values also count as constant here.
     */
    val isConst: Boolean = kind != ScriptParamValue.Kind.DATA

    /**
     * These getters all go through valueAsConst, so callers must know the kind is CONST; on DATA
     * or REF the cast throws ClassCastException.
     */
    override val valueAsBoolean: Boolean get() = valueAsConst.valueAsBoolean
    override val valueAsDouble: Double get() = valueAsConst.valueAsDouble
    override val valueAsString: String get() = valueAsConst.valueAsString
    override val valueAsEnum: Enum<*> get() = valueAsConst.valueAsEnum

    override val valueAsConst: ScriptConstImpl get() = value as ScriptConstImpl

    override fun getValueAsDomainSeriesTemplate(): DomainSeriesTemplateImpl =
        value as DomainSeriesTemplateImpl

    override fun getValueAsRef(): ScriptClassImpl = value as ScriptClassImpl

    /**
     * CONST values become an IniConst chosen by primitive or enum type. DATA values ask init for
     * the domain series of their template and return its series. REF values wrap the class in an
     * IniClosure.
     */
    fun toIniValue(init: ScriptInit): IniValue = when (kind) {

        ScriptParamValue.Kind.CONST -> when (type) {
            PrimType.BOOL -> IniConst.ofBoolean(valueAsBoolean, region)
            PrimType.NUM -> IniConst.ofDouble(valueAsDouble, region)
            PrimType.STR -> IniConst.ofString(valueAsString, region)
            is EnumType -> IniConst(valueAsEnum, type, region)
            else -> error("Unexpected type for $kind kind: $type")
        }

        ScriptParamValue.Kind.DATA ->
            init.getOrCreateDomainSeries(getValueAsDomainSeriesTemplate(), region).series

        ScriptParamValue.Kind.REF -> IniClosure(getValueAsRef(), region)
    }

    override fun toString(): String = when (kind) {
        ScriptParamValue.Kind.CONST -> when (type) {
            // Whole numbers print without a fraction, so 3.0 gives "3" while 2.5 gives "2.5". NaN
            // becomes 0 as a Long, so the comparison fails and "NaN" is printed. 1e20 saturates to
            // Long.MAX_VALUE, so it prints "1.0E20".
            PrimType.NUM -> valueAsDouble.let { v ->
                if (v.toLong().toDouble() == v) v.toLong().toString() else v.toString()
            }
            else -> valueAsConst.toString()
        }
        ScriptParamValue.Kind.DATA -> getValueAsDomainSeriesTemplate().fullName
        ScriptParamValue.Kind.REF -> "&" + getValueAsRef().simpleName
    }

    /**
     * Only kind and value take part in equality, and hashCode uses the same two fields. Type and
     * region are never compared.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as ScriptParamValueImpl
        if (kind != other.kind) return false
        if (value != other.value) return false
        return true
    }

    override fun hashCode(): Int {
        var result = kind.hashCode()
        result = 31 * result + value.hashCode()
        return result
    }

    companion object {
        fun ofBool(
            value: Boolean,
            region: SourceCodeRegion = SourceCodeRegion.ofUnknown()
        ) = ofConst(ScriptConstImpl.ofBool(value, region))

        fun ofNum(
            value: Double,
            region: SourceCodeRegion = SourceCodeRegion.ofUnknown()
        ) = ofConst(ScriptConstImpl.ofNum(value, region))

        fun ofStr(
            value: String,
            region: SourceCodeRegion = SourceCodeRegion.ofUnknown()
        ) = ofConst(ScriptConstImpl.ofStr(value, region))

        fun ofEnum(
            value: Enum<*>,
            type: EnumType,
            region: SourceCodeRegion = SourceCodeRegion.ofUnknown()
        ) = ofConst(ScriptConstImpl.ofEnum(value, type, region))

        /**
         * The region defaults to the constant's own region, but a caller may attach a different
         * one.
         */
        fun ofConst(
            `const`: ScriptConstImpl,
            region: SourceCodeRegion = `const`.region
        ) = ScriptParamValueImpl(ScriptParamValue.Kind.CONST, `const`, `const`.type, region)

        /**
         * A DATA value takes its type from the template's result type, not from the template
         * itself.
         */
        fun ofData(template: DomainSeriesTemplateImpl) =
            ScriptParamValueImpl(
                ScriptParamValue.Kind.DATA,
                template,
                template.resultType,
                template.region
            )

        /**
         * A REF value is typed by the class's meta type, and its region comes from the caller
         * rather than the class.
         */
        fun ofRef(scriptClass: ScriptClassImpl, region: SourceCodeRegion) = ScriptParamValueImpl(
            ScriptParamValue.Kind.REF,
            scriptClass,
            scriptClass.meta.type,
            region
        )
    }

    /**
     * Values made through this factory always carry SourceCodeRegion.ofUnknown(), because no
     * region is passed on.
     */
    class FactoryImpl(private val types: ValueTypeFactory) : ScriptParamValue.Factory {

        override fun createBool(value: Boolean): ScriptParamValueImpl =
            ScriptParamValueImpl.ofBool(value)

        override fun createNum(value: Double): ScriptParamValueImpl =
            ScriptParamValueImpl.ofNum(value)

        override fun createStr(value: String): ScriptParamValueImpl =
            ScriptParamValueImpl.ofStr(value)

        /**
         * The enum type is looked up from the declaring class of the value, so constants of one
         * enum (also those with a body) map to the same EnumType.
         */
        override fun createEnum(value: Enum<*>): ScriptParamValueImpl {
            val type = types.getEnumType(value.declaringJavaClass)
            return ScriptParamValueImpl.ofEnum(value, type)
        }

    }
}
