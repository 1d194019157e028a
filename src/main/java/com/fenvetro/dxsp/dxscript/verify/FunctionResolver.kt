/*
 * Resolves one call site to a single function. A local symbol with an initializer is tried first;
 * otherwise the candidate keys from findNonLocal are each matched against the call's arguments
 * through FunParamSignatureResolver. A chosen key is mapped to its compiled script class through
 * findCompiledScripts, and convertToResolvedFunCall builds the ResolvedFunCall with a specialized
 * type and merged purity. Callers get one of four outcomes: a resolved call that still carries any
 * argument errors, an unresolved call with a script error, a pending lookup naming the full names
 * still awaited, or an errored callee.
 */
package com.fenvetro.dxsp.dxscript.verify

import com.fenvetro.dxsp.ScriptClassImpl
import com.fenvetro.dxsp.ScriptError
import com.fenvetro.dxsp.Symbol
import com.fenvetro.dxsp.dxscript.dir.DirContext
import com.fenvetro.dxsp.dxscript.dir.DirExpr
import com.fenvetro.dxsp.scriptError
import com.fenvetro.dxsp.type.FunParamSignature
import com.fenvetro.dxsp.type.FunTypeImpl
import com.fenvetro.dxsp.type.FunTypeSpecializer
import com.fenvetro.dxsp.type.getParamSignature

/**
 * Resolves a function call with its [args]
 * from a [callsiteSymbol] usage point.
 * Processes [callsiteSymbol] resolution,
 * and then checks the semantics of the arguments,
 * based on the available candidates.
 */
internal class FunctionResolver(
    private val callsiteSymbol: Symbol,
    private val args: DirExpr.Args<DirContext>,
    /**
     * Is it just a reference or an actual call invocation.
     * Used to bypass incomplete arguments.
     */
    private val isRef: Boolean,
    private val findLocal: (Symbol) -> LocalSymbol?,
    private val findNonLocal: (Symbol) -> Pendable<Set<FunKey>>,
    private val findCompiledScripts: (FunKey) -> List<ScriptClassImpl>?
) {
    sealed class Result {
        data class Resolved(
            val resolvedFunCall: ResolvedFunCall,
            val errors: List<ScriptError>
        ) : Result()

        /**
         * foundAny is set only when candidates existed but none fitted, several fitted, or several
         * compiled classes matched. A missing symbol or a non-function local keeps it false.
         */
        data class Unresolved(val error: ScriptError, val foundAny: Boolean = false) : Result()
        /**
         * An empty set means the call is waiting on local type inference rather than on named
         * globals.
         */
        class Pending(val pendingFullNames: Set<String> = emptySet()) : Result()
        object ErroredCallee : Result()
    }

    /**
     * A local symbol shadows globals only when it has an initializer; a local without one falls
     * through to global lookup.
     */
    fun resolve(): Result {
        val localSymbol = findLocal(callsiteSymbol)
        localSymbol?.ini?.let { return resolveFromLocal(it) }
        return resolveFromGlobal()
    }

    /**
     * funKeys must be non-empty, because resolveFromCandidates rejects an empty collection with an
     * IllegalArgumentException.
     */
    fun resolve(funKeys: Collection<FunKey>) = resolveFromCandidates(funKeys)

    private fun resolveFromLocal(ini: SymbolIni): Result {
        // A null inferredType means the local's type is not known yet, so the method ends in
        // Pending with no names.
        ini.inferredType?.let { typeInfo ->
            if (typeInfo.valueType !is FunTypeImpl) {
                return Result.Unresolved(
                    scriptError(callsiteSymbol.region, "value is not a function")
                )
            } else {
                val paramSig = typeInfo.valueType.getParamSignature()
                val r = resolve(paramSig)
                // The call counts as resolved even when argument checks failed; those errors
                // travel alongside the result.
                return Result.Resolved(
                    resolvedFunCall = convertToResolvedFunCall(r, FunValue.Local(ini, typeInfo.valueType)),
                    errors = r.errors
                )
            }
        }
        return Result.Pending()
    }

    private fun resolveFromGlobal(): Result {
        return findNonLocal(callsiteSymbol).let { pendableFunKeys ->
            when (pendableFunKeys) {
                is Pendable.Pending -> Result.Pending(pendableFunKeys.pendingFullNames)

                is Pendable.Value -> {
                    val funKeys = pendableFunKeys.value

                    // An empty set means no declaration was found at all, which is reported as an
                    // unresolved reference.
                    if (funKeys.isEmpty()) {
                        return Result.Unresolved(callsiteSymbol.toUnresolvedRefError())
                    }

                    resolveFromCandidates(funKeys)
                }
            }
        }
    }

    private fun resolveFromCandidates(candidates: Collection<FunKey>): Result {
        require(candidates.isNotEmpty())
        // With a single candidate, argument errors do not reject it. It is returned with its
        // errors, so diagnostics point at the faulty arguments instead of reporting that no
        // overload fits.
        if (candidates.size == 1) {
            val candidateFunKey = candidates.first()

            val r = resolve(candidateFunKey.paramSignature)

            return convertResult(candidateFunKey, r)
        }

        val results = candidates.map { it to resolve(it.paramSignature) }

        // Only error-free candidates count here. For example, with three overloads where two
        // report argument errors, the count is 1 and the remaining overload is chosen. A count of
        // 0 lists every candidate, while 2 or more lists only the fitting ones as ambiguous.
        when (results.filter { it.second.errors.isEmpty() }.size) {
            0 -> return Result.Unresolved(
                scriptError(
                    callsiteSymbol.region,
                    buildString {
                        append("no suitable overload for function call: ")
                        append(callsiteSymbol.name)
                        appendLine()
                        append("found alternatives:")
                        appendFunctionSignatures(results) {
                            appendSignature(it.first)
                        }
                    }
                ),
                foundAny = true
            )

            1 -> {
                val (funKey, r) = results.filter { it.second.errors.isEmpty() }.first()
                return convertResult(funKey, r)
            }

            else -> {
                return Result.Unresolved(
                    scriptError(
                        callsiteSymbol.region,
                        buildString {
                            append("ambiguous function call: ")
                            append(callsiteSymbol.name)
                            appendLine()
                            append("found alternatives:")
                            appendFunctionSignatures(results.filter { it.second.errors.isEmpty() }) {
                                appendSignature(it.first)
                            }
                        }
                    ),
                    foundAny = true
                )
            }
        }
    }

    private fun convertResult(funKey: FunKey, r: FunParamSignatureResolver.Result): Result {
        // A null list marks a callee whose compilation failed, so no further diagnostics are
        // produced for this call.
        val compiledScripts = findCompiledScripts(funKey) ?: return Result.ErroredCallee

        when (compiledScripts.size) {
            // A global with no compiled class yet must wait for that full name. A file-local key
            // is expected to be compiled already, so error() throws an IllegalStateException.
            0 -> {
                return when (funKey) {
                    is FunKey.Global -> {
                        Result.Pending(pendingFullNames = setOf(funKey.globalKey.fullName))
                    }

                    is FunKey.FileLocal -> {
                        error("file-local function must have been compiled: ${funKey.name}")
                    }
                }
            }

            1 -> {
                val scriptClass = compiledScripts.first()

                return Result.Resolved(
                    resolvedFunCall = convertToResolvedFunCall(r, FunValue.Global(scriptClass)),
                    errors = r.errors
                )
            }

            else -> {
                return Result.Unresolved(
                    scriptError(
                        callsiteSymbol.region,
                        buildString {
                            append("ambiguous function call: ")
                            append(callsiteSymbol.name)
                            appendLine()
                            append("found alternatives:")
                            appendFunctionSignatures(compiledScripts) {
                                appendFunctionSignature(it)
                            }
                        }
                    ),
                    foundAny = true
                )
            }
        }
    }

    /**
     * Each argument is fed in order with its index, its parameter symbol, its type (which may be
     * null) and its region. The missing-parameter check is skipped for references, so that a
     * reference with partial arguments is not flagged.
     */
    private fun resolve(paramSignature: FunParamSignature): FunParamSignatureResolver.Result {
        val resolver = FunParamSignatureResolver(callsiteSymbol, paramSignature)

        for ((i, arg) in args.args.withIndex()) {
            resolver.resolveArg(i, arg.paramSymbol, arg.expr.a.typeOrNull, arg.expr.region)
        }

        if (!isRef) {
            resolver.checkNoMissing()
        }

        return resolver.result
    }

    private fun convertToResolvedFunCall(
        r: FunParamSignatureResolver.Result,
        funValue: FunValue
    ): ResolvedFunCall {
        val funType = funValue.funType

        // The keys of argIndices drive specialization, while its values are positions in
        // args.args, as used below.
        val specializedType = FunTypeSpecializer.buildSpecializedType(funType, r.argIndices.keys)

        val calleePurity = Purity.exact(specializedType.kind)

        // Arguments whose type is still unknown add no purity constraint.
        val purities = r.argIndices.values.mapNotNull {
            args.args[it].expr.a.typeOrNull?.purity
        }

        // The result's purity combines the callee's exact purity with each known argument's
        // purity.
        val resultPurity = calleePurity.merge(purities)

        val resultType = TypeInfo(
            specializedType.resultType,
            resultPurity
        )

        return ResolvedFunCall(
            funValue,
            r.argIndices,
            specializedType,
            resultType,
            r.puredCallerParams
        )
    }

    companion object {
        /**
         * Every entry is preceded by a newline and a tab, since the prefix and the separator are
         * the same; an empty collection appends nothing. For two keys f and g, the text becomes
         * "found alternatives:\n\tf: <descriptor>\n\tg: <descriptor>".
         */
        private inline fun <T> StringBuilder.appendFunctionSignatures(
            values: Collection<T>,
            appendSignature: StringBuilder.(T) -> Unit
        ) {
            var isEmpty = true

            val separator = "\n\t"
            val prefix = "\n\t"
            val postfix = ""

            for (value in values) {
                append(if (isEmpty) prefix else separator)
                appendSignature(value)
                isEmpty = false
            }

            if (!isEmpty) {
                append(postfix)
            }
        }

        /**
         * Used for the compiled-class ambiguity case, where the script's type name stands in for a
         * parameter descriptor.
         */
        private fun StringBuilder.appendFunctionSignature(script: ScriptClassImpl) {
            append(script.fullName)
            append(": ")
            append(script.type.typeName)
        }

        /**
         * File-local keys are shown by their name and global keys by their full name, each
         * followed by the parameter type descriptor.
         */
        private fun StringBuilder.appendSignature(funKey: FunKey) {
            when (funKey) {
                is FunKey.FileLocal -> {
                    append(funKey.name)
                    append(": ")
                    append(funKey.paramSignature.typeDescriptor)
                }

                is FunKey.Global -> {
                    append(funKey.globalKey.fullName)
                    append(": ")
                    append(funKey.paramSignature.typeDescriptor)
                }
            }
        }
    }
}
