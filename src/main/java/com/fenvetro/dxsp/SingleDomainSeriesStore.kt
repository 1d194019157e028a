/*
 * A store holding exactly one domain series. Lookups by full name, template arguments or series id
 * match only that series and otherwise give null or an empty list. Adding a second series returns
 * a new MultiDomainSeriesStore holding both and leaves this store as it was.
 */
package com.fenvetro.dxsp

class SingleDomainSeriesStore(private val domainSeries: DomainSeriesImpl) : DomainSeriesStore {

  override val allDomainSeries: List<DomainSeriesImpl> = listOf(domainSeries)

  override fun getAllDomainSeries(fullName: String): List<DomainSeriesImpl> =
    if (domainSeries.fullName == fullName)
      allDomainSeries
    else
      emptyList()

  override fun find(fullName: String, args: Map<Int, ScriptConstImpl>): DomainSeriesImpl? =
    if (domainSeries.fullName != fullName)
      null
    else if (domainSeries.template.args.deeplyEqualsTo(args))
      domainSeries
    else
      null

  override fun findBySeriesId(seriesId: Int): DomainSeriesImpl? =
    if (domainSeries.series.id == seriesId)
      domainSeries
    else
      null

  override fun add(domainSeries: DomainSeriesImpl): DomainSeriesStore =
    MultiDomainSeriesStore().also { multiDomainSeriesStore ->
      multiDomainSeriesStore.add(this.domainSeries)
      multiDomainSeriesStore.add(domainSeries)
    }

  override fun fork(ctx: ForkContextImpl): DomainSeriesStore {
    val forkedDataSource = domainSeries.fork(ctx)
    // The fork wraps the forked series in its own new store.
    return SingleDomainSeriesStore(forkedDataSource)
  }
}
