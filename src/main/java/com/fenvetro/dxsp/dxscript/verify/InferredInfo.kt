package com.fenvetro.dxsp.dxscript.verify

import com.fenvetro.dxsp.ScriptClassImpl
import com.fenvetro.dxsp.Symbol
import com.fenvetro.dxsp.unifyKind
import com.fenvetro.dxsp.dxscript.dir.DirContext
import com.fenvetro.dxsp.type.FunKind

/**
 * Information collected during verification.
 */
class InferredInfo {
    /**
     * Contains resolved global function dependencies by the symbol of their use.
     */
    val depFunByUseSymbol: Map<Symbol, ScriptClassImpl> get() = _depFunByUseSymbol
    private val _depFunByUseSymbol = mutableMapOf<Symbol, ScriptClassImpl>()

    /**
     * Function kind unified from all recorded uses, starting from [FunKind.PURE].
     */
    val funKind: FunKind get() = _inferredFunKind
    private var _inferredFunKind = FunKind.PURE

    /**
     * Determines the set of parameters' names considered as 'pure' during the verification process.
     */
    val puredOwnerParams: Set<String> get() = _puredOwnerParams
    private val _puredOwnerParams = mutableSetOf<String>()

    /**
     * Set of not yet resolved full names.
     */
    val pendingFullNames: Set<String> get() = _pendingFullNames
    private val _pendingFullNames = mutableSetOf<String>()

    /**
     * Indicates whether this info itself or any info merged into it has errored dependencies.
     */
    var hasErroredDependencies: Boolean = false

    /**
     * Folds another info into this one by union: the kind is unified, sets and maps accumulate,
     * and the errored flag can only go from false to true, never back.
     */
    fun merge(other: InferredInfo) {
        unifyFunKind(other.funKind)
        // On a shared use symbol the dependency from other replaces the one already held here.
        _depFunByUseSymbol.putAll(other._depFunByUseSymbol)
        _puredOwnerParams.addAll(other._puredOwnerParams)
        _pendingFullNames.addAll(other._pendingFullNames)
        if (other.hasErroredDependencies) {
            hasErroredDependencies = true
        }
    }

    /**
     * Adds to the pured set without clearing it, so names marked by earlier calls or merges stay
     * marked.
     */
    fun markParamsPured(paramNames: Collection<String>) {
        _puredOwnerParams.addAll(paramNames)
    }

    /**
     * Merges a new function kind into the result.
     */
    fun unifyFunKind(kind: FunKind) {
        _inferredFunKind = unifyKind(_inferredFunKind, kind)
    }

    /**
     * Register a usage of a function with its call info.
     */
    fun recordFunUse(useSymbol: Symbol, resolvedFunCall: ResolvedFunCall) {
        // Every call unifies its kind, but only global functions are kept as dependencies; other
        // function values leave the map unchanged.
        val funValue = resolvedFunCall.funValue
        unifyFunKind(funValue.funType.kind)
        if (funValue is FunValue.Global) {
            _depFunByUseSymbol[useSymbol] = funValue.scriptClass
        }
        _puredOwnerParams.addAll(resolvedFunCall.puredCallerParams)
    }

    /**
     * Schedules the provided full names to be resolved at a later stage.
     */
    fun addPendingFullNames(pendingFullNames: Set<String>) {
        _pendingFullNames.addAll(pendingFullNames)
    }

    /**
     * Pending names and the errored flag are left out of this text.
     */
    override fun toString() = "VerifiedExprInfo(depFunByUseSymbol=$_depFunByUseSymbol, inferredFunKind=$_inferredFunKind, puredOwnerParams=$_puredOwnerParams)"

    companion object Key : DirContext.Key<InferredInfo>
}

/**
 * Throws IllegalStateException when the context holds no info; use inferredInfoOrNull where
 * absence is expected.
 */
var DirContext.inferredInfo: InferredInfo
    get() = inferredInfoOrNull ?: throw IllegalStateException("CallInfo value is not available")
    set(value) {
        set(InferredInfo.Key, value)
    }

val DirContext.inferredInfoOrNull: InferredInfo?
    get() = get(InferredInfo.Key)
