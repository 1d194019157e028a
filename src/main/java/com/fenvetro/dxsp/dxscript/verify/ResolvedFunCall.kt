package com.fenvetro.dxsp.dxscript.verify

import com.fenvetro.dxsp.dxscript.dir.DirContext
import com.fenvetro.dxsp.dxscript.dir.DirExpr
import com.fenvetro.dxsp.type.FunTypeImpl

/**
 * A resolved function call.
 *
 * @property funValue
 *  The resolved function value, before specialization.
 *
 * @property argIndices
 *  Mapping from an index (key) to the position of the corresponding argument in the call's argument list (value).
 *
 * @property specializedFunType
 *  The function type of [funValue] specialized for this call.
 */
data class ResolvedFunCall(
    val funValue: FunValue,
    val argIndices: Map<Int, Int>,
    val specializedFunType: FunTypeImpl,
    val resultType: TypeInfo,
    val puredCallerParams: Set<String>
) {
    /**
     * This is the unspecialized type; per-call types use specializedFunType.
     */
    val funType: FunTypeImpl get() = funValue.funType

    /**
     * Input an [args][DirExpr.Args] (or `null`) and find [DirArgs][DirExpr.Arg] at the positions
     * given by [argIndices], keyed by the same keys.
     */
    fun indexArgs(args: DirExpr.Args<DirContext>?): Map<Int, DirExpr.Arg<DirContext>> =
        args?.args
            ?.let { argIndices.mapValues { (_, i) -> it.get(i) } }
            .orEmpty()

    /**
     * The companion serves as the context key, so a ResolvedFunCall is stored against the class
     * itself.
     */
    companion object Key : DirContext.Key<ResolvedFunCall>
}
