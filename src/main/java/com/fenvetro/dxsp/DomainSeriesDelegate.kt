package com.fenvetro.dxsp

import com.fenvetro.dxsp.ji.FunContext

/**
 * Supplies the values of a domain series from data held outside the process.
 */
interface DomainSeriesDelegate {
    fun ensureSize(size: Int)

    fun getValueAsBoolean(ctx: FunContext, offset: Int): Boolean
    fun getValueAsDouble(ctx: FunContext, offset: Int): Double
    fun getValue(ctx: FunContext, offset: Int): Any?

    fun fork(newCtx: FunContext): DomainSeriesDelegate

    /**
     * This makes the delegate for a series built from a template that was given this provider.
     */
    fun interface Provider {
        operator fun invoke(funCtx: FunContext, template: DomainSeriesTemplate): DomainSeriesDelegate
    }
}
