package com.fenvetro.dxsp

import com.fenvetro.dxsp.ji.Computation
import com.fenvetro.dxsp.ji.ForkContext

/**
 * DXS Instance that can be understood as complete script or partially initialized single script.
 */
data class ScriptInstance(
    val computation: Computation,
    val result: IniValue,
    /**
     * Purity signifies functions that are not expected to have a classic side effect such
     * as value printing so that they mustn't be executed in script if their result is unused
     */
    val isPure: Boolean = false,
) : Computation {
    override fun compute() {
        computation.compute()
    }

    override fun fork(ctx: ForkContext): ScriptInstance {
        // Only the package's own fork context implementation is accepted; other types fail the
        // cast.
        ctx as ForkContextImpl
        // Computation and result are forked with the same context, while purity is carried over
        // unchanged.
        return copy(
            computation = computation.fork(ctx),
            result = result.fork(ctx)
        )
    }
}
