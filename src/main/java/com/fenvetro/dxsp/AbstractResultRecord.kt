/*
 * Result record base that adds forking of a record onto a forked domain series store.
 */
package com.fenvetro.dxsp

abstract class AbstractResultRecord : ResultRecord {
    abstract fun fork(
        forkContext: ForkContextImpl,
        forkedDomainSeriesStore: DomainSeriesStore,
    ): AbstractResultRecord
}
