package com.fenvetro.dxsp.ji

/**
 * One per-tick step of a script instance.
 */
interface Computation {
    /**
     * Called once per tick of the script instance.
     */
    fun compute()

    /**
     * Returns a copy bound to the forked process of [ctx].
     */
    fun fork(ctx: ForkContext): Computation
}
