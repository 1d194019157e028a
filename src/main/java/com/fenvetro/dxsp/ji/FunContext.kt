package com.fenvetro.dxsp.ji

/**
 * Process state visible to library functions.
 */
interface FunContext {
    /**
     * Ticks since the process's initial tick.
     */
    val currentTick: Int

    /**
     * The environment given when the process was created.
     */
    val env: Any?
}
