/*
 * Groups domain series into lists by full name, so several series can share a name and differ only
 * by template args. find returns the first series in a name's list whose template args deeply
 * equal the given map. fork builds fresh maps and lists of forked series, so later adds to either
 * store leave the other unchanged.
 */
package com.fenvetro.dxsp

import java.util.HashMap

internal class MultiDomainSeriesStore(
    private val allDomainSeriesByName: HashMap<String, ArrayList<DomainSeriesImpl>> = HashMap()
) : DomainSeriesStore {

    /**
     * Rebuilt by flattening every list on each read, in HashMap order.
     */
    override val allDomainSeries: List<DomainSeriesImpl> get() = allDomainSeriesByName.values.flatten()

    override fun getAllDomainSeries(fullName: String): List<DomainSeriesImpl> =
        allDomainSeriesByName[fullName] ?: emptyList()

    override fun find(fullName: String, args: Map<Int, ScriptConstImpl>): DomainSeriesImpl? {
        val dataSources = allDomainSeriesByName[fullName] ?: return null
        dataSources.forEach { domainSeries ->
            if (domainSeries.template.args.deeplyEqualsTo(args)) {
                return domainSeries
            }
        }
        return null
    }

    override fun findBySeriesId(seriesId: Int): DomainSeriesImpl? =
        allDomainSeries.firstOrNull { it.series.id == seriesId }

    override fun add(domainSeries: DomainSeriesImpl): DomainSeriesStore {
        // No duplicate check, so adding one series twice stores it twice.
        allDomainSeriesByName.getOrPut(domainSeries.fullName) { ArrayList() }.add(domainSeries)
        return this
    }

    override fun fork(ctx: ForkContextImpl): DomainSeriesStore {
        return MultiDomainSeriesStore(
            allDomainSeriesByName.mapValuesTo(HashMap()) { (_, allSeries) ->
                allSeries.mapTo(ArrayList()) { series -> series.fork(ctx) }
            }
        )
    }
}
