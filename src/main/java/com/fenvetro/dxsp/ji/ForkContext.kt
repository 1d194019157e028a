package com.fenvetro.dxsp.ji

/**
 * Context of a process fork.
 */
interface ForkContext {
    /**
     * The context of the forked process.
     */
    val funContext: FunContext
}
