/*
 * Builds a composite result from field records. It is constant and value-available only when every
 * field is. Its prefetch is the largest prefetch among the fields, and it forks field by field
 * against the forked domain series store. It has no series of its own.
 */
package com.fenvetro.dxsp

import com.fenvetro.dxsp.type.RecType

/**
 * Record implementation of user engine result.
 */
internal class ResultRecordImpl(
    override val generatedName: String,
    override val type: RecType,
    override val fields: List<AbstractResultRecord>) : AbstractResultRecord() {

    override fun fork(forkContext: ForkContextImpl, forkedDomainSeriesStore: DomainSeriesStore): ResultRecordImpl =
        ResultRecordImpl(
            generatedName,
            type,
            fields.map { it.fork(forkContext, forkedDomainSeriesStore) })

    override fun isConst(): Boolean = fields.all { it.isConst() }

    /**
     * With no fields the prefetch is 0.
     */
    override val prefetch: Int get() = fields.maxOfOrNull { it.prefetch } ?: 0

    override fun isValueAvailable(): Boolean = fields.all { it.isValueAvailable() }

    override val series: ResultSeries? get() = null
}
