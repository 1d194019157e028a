/*
 * Checks type expressions in the script's intermediate tree and annotates each with the type it
 * denotes, pure purity and a resolved type value, or with script errors. The companion run builds
 * a verifier and dispatches through visitType; record and function types recurse into their parts
 * with verifyType, while named types are either looked up as non-local symbols or, when they carry
 * arguments, treated as array types whose single argument is checked by ExprVerifier. Every error
 * goes both to the compilation's issue collector and onto the node's issue report. A still-pending
 * lookup records its full names in the shared InferredInfo and leaves the node untyped.
 */
package com.fenvetro.dxsp.dxscript.verify

import com.fenvetro.dxsp.IssueCollector
import com.fenvetro.dxsp.ScriptError
import com.fenvetro.dxsp.dxscript.dir.DirContext
import com.fenvetro.dxsp.dxscript.dir.DirType
import com.fenvetro.dxsp.dxscript.dir.DirTypeVisitor
import com.fenvetro.dxsp.plusAssign
import com.fenvetro.dxsp.scriptError
import com.fenvetro.dxsp.type.FunTypeImpl
import com.fenvetro.dxsp.type.RecTypeImpl
import com.fenvetro.dxsp.type.ValueType

class TypeVerifier private constructor(
    private val ctx: VerifierContext,
    private val info: InferredInfo,
) : DirTypeVisitor<DirContext, DirType<DirContext>> {

    /**
     * Read through ctx on every access instead of being cached in a field.
     */
    private val issueCollector: IssueCollector get() = ctx.compilationContext.issueCollector

    /**
     * visitFun unwraps Const before verifying the inner type, so reaching this visitor with a
     * Const throws IllegalStateException rather than reporting a script error.
     */
    override fun visitConst(typeExpr: DirType.Const<DirContext>): DirType<DirContext> {
        error("unexpected const type: $typeExpr")
    }

    override fun visitNamed(typeExpr: DirType.Named<DirContext>): DirType<DirContext> {
        val args = typeExpr.args
        val symbol = typeExpr.symbol

        // hardcoded array type for now.
        if (args != null) {
            // Any other name with arguments is rejected before its symbol is looked up at all.
            if (symbol.name != "array") {
                val err = scriptError(symbol, "unexpected type with arguments: ${symbol.name}")
                issueCollector += err
                return typeExpr.withError(err)
            }
            // Errors are gathered here so that named-argument and count problems are reported
            // together, at whichever exit below is taken.
            val errors = mutableListOf<ScriptError>()
            val argList = args.args
            if (argList.any { it.paramSymbol != null }) {
                errors += scriptError(symbol, "array type does not accept named arguments")
            }

            if (argList.size != 1) {
                errors += scriptError(symbol, "array type expects a single argument")
            }

            // Reached even when the argument count is not one: extra arguments are dropped from
            // the verified copy, so the collected errors are the only trace of them.
            val arg = argList.firstOrNull() ?: run {
                issueCollector += errors
                return typeExpr.withErrors(errors)
            }
            // The argument is verified as an ordinary expression; for array(int) its inferred type
            // is expected to be TypeType wrapping int.
            val vExpr = ExprVerifier.run(arg.expr, ctx)
            val vTypeExpr = typeExpr.copy(
                args = args.copy(
                    args = listOf(arg.copy(expr = vExpr))
                )
            )
            // An argument with no inferred type yet yields the verified copy with only the
            // collected errors and no array type.
            val itemType = vExpr.a.typeOrNull ?: run {
                issueCollector += errors
                return vTypeExpr.withErrors(errors)
            }
            val itemValueTypeType = itemType.valueType
            if (itemValueTypeType !is TypeType) {
                errors += scriptError(symbol, "array type requires a type as an argument")
                issueCollector += errors
                return vTypeExpr.withErrors(errors)
            }
            // Unwraps the denoted type: in the array(int) example, itemValueType is int.
            val itemValueType = itemValueTypeType.valueType
            if (!itemValueType.isPrim) {
                errors += scriptError(symbol, "only arrays of primitive types are supported")
                issueCollector += errors
                return vTypeExpr.withErrors(errors)
            }
            // The array type comes from the compilation's shared type registry.
            val arrValueType = ctx.compilationContext.types.createArrType(itemValueType)
            issueCollector += errors
            // withErrors adds nothing for an empty list, so a clean array gets only its type; with
            // a named-argument or count error it still gets the array type alongside the errors.
            return vTypeExpr
                .withErrors(errors)
                .apply {
                    withType(TypeType(arrValueType), Purity.Pure)
                    a.resolvedValue = ResolvedValue.Type(arrValueType)
                }
        }

        return visitTypeMention(typeExpr)
    }

    override fun visitRec(typeExpr: DirType.Rec<DirContext>): DirType<DirContext> {
        val recTypeBuilder = RecTypeImpl.Builder()
        val vFields = mutableMapOf<String, DirType<DirContext>>()
        var hasPending = false
        // fields whose type is still pending are left out of the verified record
        for ((fieldName, fieldTypeExpr) in typeExpr.fields) {
            val vFieldTypeExpr = fieldTypeExpr.verifyType()
            val fieldTypeType = vFieldTypeExpr.typeTypeOrNull
            if (fieldTypeType == null) {
                hasPending = true
                continue
            }
            recTypeBuilder.addField(fieldTypeType.valueType, name = fieldName)
            vFields[fieldName] = vFieldTypeExpr
        }
        val vTypeExpr = typeExpr.copy(fields = vFields)
        // One unresolved field leaves the whole record untyped, though the resolved fields are
        // still kept in the copy.
        if (hasPending)
            return vTypeExpr

        val builtRecType = recTypeBuilder.build()
        return vTypeExpr.apply {
            withType(TypeType(builtRecType), Purity.Pure)
            a.resolvedValue = ResolvedValue.Type(builtRecType)
        }
    }

    override fun visitFun(typeExpr: DirType.Fun<DirContext>): DirType<DirContext> {
        val funTypeBuilder = FunTypeImpl.Builder(typeExpr.kind)
        val vPositional = mutableListOf<DirType<DirContext>>()
        var hasPending = false
        // parameters whose type is still pending are left out of the verified function type
        for (t in typeExpr.positional) {
            // A Const wrapper only marks the parameter: its inner type is what gets verified and
            // stored, and the flag passed to addParam is the only trace of the wrapper.
            val argTypeExpr = (t as? DirType.Const)?.type ?: t
            val vArgTypeExpr = argTypeExpr.verifyType()
            val argTypeType = vArgTypeExpr.typeTypeOrNull
            if (argTypeType == null) {
                hasPending = true
                continue
            }
            // Positional parameters are always registered as not optional; only named ones consult
            // the optional set.
            funTypeBuilder.addParam(argTypeType.valueType, t is DirType.Const, false)
            vPositional += vArgTypeExpr
        }
        val vNamed = mutableMapOf<String, DirType<DirContext>>()
        for ((name, t) in typeExpr.named) {
            val argTypeExpr = (t as? DirType.Const)?.type ?: t
            val vArgTypeExpr = argTypeExpr.verifyType()
            val argTypeType = vArgTypeExpr.typeTypeOrNull
            if (argTypeType == null) {
                hasPending = true
                continue
            }
            funTypeBuilder.addParam(
                argTypeType.valueType, t is DirType.Const,
                typeExpr.optional.contains(name),
            )
            vNamed[name] = vArgTypeExpr
        }
        val vResult = typeExpr.result.verifyType()
        val resultTypeType = vResult.typeTypeOrNull
        val vTypeExpr = typeExpr.copy(positional = vPositional, named = vNamed, result = vResult)
        // The function gets a type only when every parameter and the result resolved.
        if (hasPending || resultTypeType == null)
            return vTypeExpr

        val builtFunType = funTypeBuilder.andResult(resultTypeType.valueType)
        return vTypeExpr.apply {
            withType(TypeType(builtFunType), Purity.Pure)
            a.resolvedValue = ResolvedValue.Type(builtFunType)
        }
    }

    private fun visitTypeMention(typeExpr: DirType.Named<DirContext>): DirType<DirContext> {
        val symbol = typeExpr.symbol
        val elemGroupRes = ctx.compilationContext.resolveNonLocal(symbol, true)
        // Pending names are recorded for InferredInfo and no error is reported; the node is
        // returned untouched.
        if (elemGroupRes.hasPending()) {
            info.addPendingFullNames(elemGroupRes.pendingFullNames)
            return typeExpr
        }
        val resolvedTypes = elemGroupRes.types
        // Zero candidates means an unresolved reference, one gives the type, and more are reported
        // as ambiguous.
        when (resolvedTypes.size) {
            0 -> {
                val err = symbol.toUnresolvedRefError()
                issueCollector += err
                return typeExpr.withError(err)
            }

            1 -> {
                val declaredType = resolvedTypes.first()
                val valueType = declaredType.valueType
                return typeExpr.apply {
                    withType(TypeType(valueType), Purity.Pure)
                    a.resolvedValue = ResolvedValue.Type(valueType)
                }
            }

            else -> {
                // Each candidate goes on its own tab-indented line after the heading, as fullName:
                // typeName.
                val err = scriptError(
                    symbol.region,
                    "ambiguous type:" + resolvedTypes.joinToString("\n\t", "\n\t", "") { "${it.fullName}: ${it.valueType.typeName}" },
                )
                issueCollector += err
                return typeExpr.withError(err)
            }
        }
    }

    private fun DirType<DirContext>.verifyType(): DirType<DirContext> = visitType(this)

    companion object {
        // A fresh verifier is built per call; the shared state lives in ctx and info.
        fun run(type: DirType<DirContext>, ctx: VerifierContext, info: InferredInfo): DirType<DirContext> =
            TypeVerifier(ctx, info).run { type.verifyType() }

        // These helpers mutate the node's annotation in place and return the same node, so they
        // chain inside apply.
        private fun <E : DirType<DirContext>> E.withType(valueType: ValueType, purity: Purity): E = apply {
            a.typeOrNull = TypeInfo.Key.ofNotNull(valueType, purity)
        }

        private fun <E : DirType<DirContext>> E.withError(error: ScriptError): E = apply {
            // Replaces any issue report already on the node.
            a.issueReport = IssueReport(error)
        }

        private fun <E : DirType<DirContext>> E.withErrors(errors: Collection<ScriptError>): E = apply {
            // An empty list leaves any existing issue report untouched.
            if (errors.isNotEmpty()) {
                a.issueReport = IssueReport(errors)
            }
        }
    }
}
