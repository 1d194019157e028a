/*
 * Runs several computations as one, in list order, and forks by forking each member with the same
 * context.
 */
package com.fenvetro.dxsp

import com.fenvetro.dxsp.ji.Computation
import com.fenvetro.dxsp.ji.ForkContext

data class CompositeComputation(val computations: List<Computation>) : Computation {
    override fun compute() {
        computations.forEach { it.compute() }
    }

    override fun fork(ctx: ForkContext): Computation = CompositeComputation(computations.map { it.fork(ctx) })
}
