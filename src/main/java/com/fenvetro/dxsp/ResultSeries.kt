/*
 * A result record giving one series' current value in three forms.
 */
package com.fenvetro.dxsp

interface ResultSeries : ResultRecord {
    val currentValueAsBoolean: Boolean
    val currentValueAsDouble: Double
    val currentValue: Any?

    val domainSeriesOrNull: DomainSeries?
}
