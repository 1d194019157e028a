package com.fenvetro.dxsp

/**
 * Manager of [series][DomainSeries] which are created during the current execution.
 *
 * Is not responsible for storing and maintaining the current state of the data; only for
 * series instances and their metadata.
 */
interface DomainSeriesStore {
    val allDomainSeries: List<DomainSeriesImpl>

    fun getAllDomainSeries(fullName: String): List<DomainSeriesImpl>

    /**
     * args is keyed by argument position; returns null when no series matches.
     */
    fun find(fullName: String, args: Map<Int, ScriptConstImpl>): DomainSeriesImpl?

    fun findBySeriesId(seriesId: Int): DomainSeriesImpl?

    fun add(domainSeries: DomainSeriesImpl): DomainSeriesStore

    /**
     * Returns a store whose series are rebound to the fork context.
     */
    fun fork(ctx: ForkContextImpl): DomainSeriesStore
}
