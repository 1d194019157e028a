/*
 * Steps a script through ticks. compute runs the computation and marks the tick computed, advance
 * moves the tick forward only after a compute, and reset rewinds to initialTick; advance and reset
 * both clear the computed flag. Result availability is reported only while computed. Forking
 * clones the tick, computation, domain series and result through a fork context derived from
 * parentForkContext, which exists only when this process was created forkable.
 */
package com.fenvetro.dxsp

import com.fenvetro.dxsp.ji.Computation

/**
 * Process implementation.
 */
internal class ProcessImpl(
    override val script: Script,
    val initialTick: Int,
    private val tick: SeriesTick,
    private val computation: Computation,
    private val domainSeriesStore: DomainSeriesStore,
    private val resultRecord: AbstractResultRecord,
    private val parentForkContext: ForkContextImpl? = null,
    val debugInfo: ScriptImpl.DebugInfo? = null) : Process {

    override val allDomainSeries: List<DomainSeriesImpl> get() = domainSeriesStore.allDomainSeries

    override fun getAllDomainSeries(name: String): List<DomainSeriesImpl> = domainSeriesStore.getAllDomainSeries(name)

    override val result: ResultRecord get() = resultRecord

    /**
     * Relative to the start, so tick 15 with initialTick 10 gives 5.
     */
    override val currentTick get() = tick.get() - initialTick

    override val prefetch get() = resultRecord.prefetch

    private var computed: Boolean = false

    override fun isResultValueAvailable(): Boolean {
        if (!computed) return false
        return resultRecord.isValueAvailable()
    }

    override fun advance() {
        // An advance without a prior compute does nothing and leaves the tick unchanged.
        if (!computed) return
        tick.inc()
        postAdvance()
    }

    override fun compute() {
        computation.compute()
        computed = true
    }

    override fun reset() {
        tick.reset(initialTick)
        computed = false
    }

    override fun fork(env: Any?): Process = forkImpl(env)

    override fun fork(env: Any?, forkable: Boolean): Process = forkImpl(env, forkable)

    override fun toString(): String = "$script{tick=$currentTick,isResultValueAvailable=${isResultValueAvailable()}}"

    private fun postAdvance() {
        computed = false
    }

    private fun forkImpl(env: Any? = null, forkable: Boolean = false): Process {
        val parentForkContext = parentForkContext ?: error("unable to fork process, because it was not " +
            "created as forkable: ${script.meta}")

        val forkedTick = tick.fork()

        val forkedFunCtx = FunContextImpl(forkedTick, env, initialTick)

        // The fork context is built from a FunContext over the forked tick, so everything forked
        // through it runs on the new tick.
        val forkCtx = parentForkContext.fork(forkedFunCtx)

        val forkedComputable = computation.fork(forkCtx)

        val forkedDomainSeriesStore = domainSeriesStore.fork(forkCtx)

        // The result is forked against the forked domain series store, which is why the store is
        // forked first.
        val forkedResult = resultRecord.fork(forkCtx, forkedDomainSeriesStore)

        // The child can fork again only when requested, with forkCtx as its parent context.
        return ProcessImpl(script, initialTick, forkedTick, forkedComputable, forkedDomainSeriesStore,
            forkedResult, if (forkable) forkCtx else null, debugInfo)
    }
}
