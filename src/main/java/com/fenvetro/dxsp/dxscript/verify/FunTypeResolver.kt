/*
 * Builds a function's type and parameter signature from its parameters, default output, outputs
 * and attributes, which callers feed in one item at a time before calling build(). Each resolved
 * parameter goes both into a FunTypeImpl.Builder and into a signature list. Result items fill
 * either a single default result type or output and attribute record builders. Any missing type or
 * uninitialised result clears a shared completeness flag, so build() leaves funType null, and
 * paramSig stays null when any parameter is still pending. build() must run after all resolve
 * calls, because it only reads the state they leave behind.
 */
package com.fenvetro.dxsp.dxscript.verify

import com.fenvetro.dxsp.IssueCollector
import com.fenvetro.dxsp.Symbol
import com.fenvetro.dxsp.plusAssign
import com.fenvetro.dxsp.scriptError
import com.fenvetro.dxsp.type.FunParamSignature
import com.fenvetro.dxsp.type.FunTypeImpl
import com.fenvetro.dxsp.type.RecTypeImpl
import com.fenvetro.dxsp.type.ValueType

class FunTypeResolver(
    inferredInfo: InferredInfo,
    private val issueCollector: IssueCollector
) {
    /**
     * Decides only one thing: whether a parameter whose purity is still undecided is treated as
     * pending or as non-const.
     */
    private val anyPendingDependencies: Boolean =
        inferredInfo.pendingFullNames.isNotEmpty()

    private val puredParamNames: Set<String> =
        inferredInfo.puredOwnerParams

    private val funTypeBuilder: FunTypeImpl.Builder =
        FunTypeImpl.Builder(inferredInfo.funKind)

    /**
     * When set, build() uses this as the whole result and ignores the output and attribute
     * records.
     */
    private var defaultOutType: ValueType? = null
    private var outRecTypeBuilder: RecTypeImpl.Builder? = null
    private var attrRecTypeBuilder: RecTypeImpl.Builder? = null

    /**
     * Cleared by any uninitialised or untyped default output, output or attribute, or pending
     * parameter; once false, build() leaves funType null.
     */
    private var isFunTypeComplete: Boolean = true

    private val sigParams: MutableList<FunParamSignature.Param> =
        mutableListOf()
    /**
     * Set when a parameter's type or constness could not be decided; build() then sets neither
     * paramSig nor funType.
     */
    private var hasSigPendingParams: Boolean =
        false

    var paramSig: FunParamSignature? = null
        private set

    var funType: FunTypeImpl? = null
        private set

    fun build() {
        if (!hasSigPendingParams) {
            paramSig = FunParamSignature(sigParams)
        } else {
            isFunTypeComplete = false
        }

        // The default output wins; otherwise the result is a record. If no output, attribute or
        // resolveEmptyResult call was made, buildResultRecord throws.
        if (isFunTypeComplete) {
            val resultType =
                defaultOutType ?: buildResultRecord()
            funType = funTypeBuilder.andResult(resultType)
        }
    }

    fun resolveParam(
        paramIndex: Int,
        paramSymbol: Symbol,
        paramDef: SymbolDef,
        paramIni: SymbolIni,
        isParamOptional: Boolean,
    ) {
        val paramName =
            paramSymbol.name

        // An explicit type always takes precedence over the inferred one. If the explicit type is
        // still pending, this yields null, which marks the parameter pending rather than falling
        // back to the inferred type.
        val type: TypeInfo? =
            when (val explicitTypePendable = paramDef.explicitType) {
                null ->
                    paramIni.inferredType
                else ->
                    explicitTypePendable.valueOrNull
            }

        resolveParam(type, paramIndex, paramName, isParamOptional)
    }

    /**
     * Supplies an empty output record so build() yields an empty record instead of failing for
     * lack of a builder; later resolveOutput calls reuse it.
     */
    fun resolveEmptyResult() {
        outRecTypeBuilder = RecTypeImpl.Builder()
    }

    fun resolveDefaultOutput(def: SymbolDef, lastIni: SymbolIni?) {
        // A default clause as the last initialisation counts as not initialised.
        if (lastIni == null || lastIni.isDefaultClause) {
            val region = def.defSymbol.region
            issueCollector += scriptError(region, "default output was not initialised")
            isFunTypeComplete = false
            return
        }

        val resultType: ValueType? =
            when (val explicitTypePendable = def.explicitType) {
                null ->
                    lastIni.inferredType?.valueType
                else ->
                    explicitTypePendable.valueOrNull?.valueType
            }

        if (resultType != null) {
            defaultOutType = resultType
        } else {
            isFunTypeComplete = false
        }
    }

    fun resolveOutput(def: SymbolDef, lastIni: SymbolIni?) {
        // Created lazily on the first output and shared by later ones, so fields are added in call
        // order.
        val outRecTypeBuilder: RecTypeImpl.Builder =
            outRecTypeBuilder ?: RecTypeImpl.Builder().also { this.outRecTypeBuilder = it }

        resolveResultItem("output", outRecTypeBuilder, def, lastIni)
    }

    fun resolveAttribute(def: SymbolDef, lastIni: SymbolIni?) {
        val attrRecTypeBuilder: RecTypeImpl.Builder =
            attrRecTypeBuilder ?: RecTypeImpl.Builder().also { this.attrRecTypeBuilder = it }

        resolveResultItem("attribute", attrRecTypeBuilder, def, lastIni)
    }

    private fun resolveResultItem(
        desc: String,
        recTypeBuilder: RecTypeImpl.Builder,
        def: SymbolDef,
        lastIni: SymbolIni?
    ) {
        val defSymbol =
            def.defSymbol

        if (lastIni == null || lastIni.isDefaultClause) {
            val region = defSymbol.region
            issueCollector += scriptError(
                region,
                "$desc was declared, but not initialized: ${defSymbol.name}"
            )
            isFunTypeComplete = false
            return
        }

        val resultType: ValueType? =
            when (val explicitTypePendable = def.explicitType) {
                null ->
                    lastIni.inferredType?.valueType
                else ->
                    explicitTypePendable.valueOrNull?.valueType
            }

        // No error is reported here; a type that is pending or could not be inferred only marks
        // the function type incomplete.
        if (resultType == null) {
            isFunTypeComplete = false
            return
        }

        recTypeBuilder.addField(resultType, name = def.defSymbol.name)
    }

    private fun resolveParam(
        type: TypeInfo?,
        paramIndex: Int,
        paramName: String,
        isParamOptional: Boolean
    ) {
        if (type == null) {
            hasSigPendingParams = true
            return
        }

        val isPuredParam =
            paramName in puredParamNames

        // Constness stays unknown while the purity is undecided and dependencies are still pending
        val isParamConst: Boolean? =
            when {
                // Example: purity undecided and not a pured owner parameter gives false when no
                // dependencies are pending, and null (pending) when some are.
                type.purity == Purity.Pure ->
                    true
                type.purity == Purity.Impure ->
                    false
                isPuredParam ->
                    true
                !anyPendingDependencies ->
                    false
                else ->
                    null
            }

        // A pending parameter adds nothing to funTypeBuilder or sigParams, and hasSigPendingParams
        // keeps build() from using either.
        if (isParamConst == null) {
            hasSigPendingParams = true
            return
        }

        val valueType = type.valueType
        funTypeBuilder.addParam(valueType, isParamConst, isParamOptional, name = paramName)

        // Function-typed parameters are always const, as in FunTypeImpl.Builder.addParam, so this
        // signature equals the built type's.
        val param = FunParamSignature.Param(
            paramIndex, paramName, valueType, isParamConst || valueType.isFun, isParamOptional
        )
        sigParams += param
    }

    private fun buildResultRecord(): RecTypeImpl {
        val attrRecTypeBuilder =
            attrRecTypeBuilder

        // Attributes alone still need an outer record, so an empty output builder is made to hold
        // the "attributes" field. For example, two attributes and no outputs give a record whose
        // only field, "attributes", is a two-field record.
        if (attrRecTypeBuilder != null && outRecTypeBuilder == null) {
            outRecTypeBuilder = RecTypeImpl.Builder()
        }

        val outRecTypeBuilder =
            outRecTypeBuilder ?: error("output record type builder must not be null")

        if (attrRecTypeBuilder != null) {
            val attrRecType =
                attrRecTypeBuilder.build()
            outRecTypeBuilder.addField(attrRecType, name = "attributes")
        }

        return outRecTypeBuilder.build()
    }

}
