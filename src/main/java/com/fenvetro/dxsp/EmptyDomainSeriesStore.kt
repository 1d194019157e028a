/*
 * A domain series store that holds nothing. Every lookup returns null or an empty list, and adding
 * a series gives back a new single-series store.
 */
package com.fenvetro.dxsp

object EmptyDomainSeriesStore : DomainSeriesStore {

    override val allDomainSeries: List<DomainSeriesImpl> = emptyList()
    override fun getAllDomainSeries(fullName: String): List<DomainSeriesImpl> = emptyList()

    override fun find(fullName: String, args: Map<Int, ScriptConstImpl>): DomainSeriesImpl? {
        return null
    }

    override fun findBySeriesId(seriesId: Int): DomainSeriesImpl? {
        return null
    }

    /**
     * This object itself stays empty, so callers must keep the store that is returned.
     */
    override fun add(domainSeries: DomainSeriesImpl): DomainSeriesStore {
        return SingleDomainSeriesStore(domainSeries)
    }

    override fun fork(ctx: ForkContextImpl): EmptyDomainSeriesStore {
        return this
    }
}
