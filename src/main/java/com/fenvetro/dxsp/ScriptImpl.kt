package com.fenvetro.dxsp

import com.fenvetro.dxsp.ini.OffsetGraph
import kotlin.math.max

internal class ScriptImpl(config: ScriptConfig) : Script {
    private val config = ScriptConfig(config) // defensive copy
    /**
     * Unset parameters are judged from this snapshot, so later changes to the config's map don't
     * affect this script.
     */
    private val paramValues = config.paramValues.toMap() // disconnect from the config's map
    override val meta = scriptClass.meta

    val scriptClass: ScriptClassImpl
        get() = config.scriptClass

    override fun getParamValue(paramName: String) =
        config[paramName]

    /**
     * True when any declared parameter index has no entry in the captured values.
     */
    fun hasUnsetParams() =
        meta.type.params.indices.any { it !in paramValues }

    override fun forkBuilder() =
        ScriptBuilderImpl(ScriptConfig(config))

    override fun createProcess(): Report<Process> =
        createProcessImpl()

    override fun createProcess(env: Any?): Report<Process> =
        createProcessImpl(env)

    private fun createProcessImpl(env: Any? = null): Report<Process> {
        val tick = SeriesTick()
        val forkable = config.shell.context.opts.enableProcessForking
        // Script errors during setup are returned as a failed report instead of propagating to the
        // caller.
        val process = try {
            createProcess(tick, env, forkable)
        } catch (e: ScriptException) {
            return e.report
        }
        return Report.ofValue(process)
    }

    internal data class DebugInfo(
        val dataFlowGraph: OffsetGraph
    )

    internal fun createProcess(tick: SeriesTick, env: Any? = null, forkable: Boolean = false): ProcessImpl {
        val funCtx = FunContextImpl(tick, env)
        val opts = config.shell.context.opts
        val init = ScriptInit(funCtx, opts, config.shell.context.typeFactory)
        val instance = IniClosure(scriptClass, scriptClass.region)
            .newInstanceWithExternalArgs(init, false, paramValues)
        val funCompute = instance.computation
        val iniResult = instance.result
        // Schedule all the prefetches that were requested in the meanwhile, then
        // calculate the initial tick for process (compute barrier) based on the
        // maximum prefetch count and move the compute barrier to the advised initTick
        init.calculateAndAssignPrefetches()
        val allResultSeries = IniValues.collectSeriesToArray(iniResult)
        /**
         * Zero when the result holds no series, so the initial tick then equals the current tick.
         */
        val maxPrefetchWithOffset = allResultSeries.maxByOrNull { it.prefetchWithOffset }?.prefetchWithOffset ?: 0
        // показатель "начального индекса" для функций
        val initialTick = max(tick.get() - maxPrefetchWithOffset, 0)
        funCtx.initialTick = initialTick
        /**
         * Barriers are only moved when prefetch alignment is enabled; otherwise the initial tick
         * is only recorded in the function context.
         */
        if (init.enablePrefetchAlign) init.setComputeBarriers(initialTick, maxPrefetchWithOffset)
        // Also record the initTick for all the outer-function recursion stubs,
        // so that they know the current processing level / initialTick
        init.setInitTicksForRecursive(initialTick)
        /**
         * Conversion runs after prefetches, barriers and recursion init ticks are set, since it
         * receives the same max prefetch count.
         */
        val results = IniToResultConverter(init, maxPrefetchWithOffset, opts.enableNegativeOffset)
            .convert(iniResult)
        /**
         * A fork context is made only when forking is enabled in the options; otherwise the
         * process gets null.
         */
        val forkContext = if (forkable) init.makeForkContext(funCtx) else null
        val domainSeriesStore = init.domainSeriesStore
        val debug = if (opts.debug) DebugInfo(init.offsetGraph) else null
        return ProcessImpl(this, initialTick, tick, funCompute, domainSeriesStore, results, forkContext, debug)
    }

    override fun toString() = config.toString()
}
