package com.fenvetro.dxsp

/**
 * An input series of a process; the setters write the value of the current tick.
 */
interface DomainSeries {
    /**
     * The template fixes the full name, so every series built from one template shares it.
     */
    val template: DomainSeriesTemplate
    val delegate: DomainSeriesDelegate?

    val fullName: String get() = template.fullName

    var currentValueAsBoolean: Boolean
    var currentValueAsDouble: Double
    var currentValue: Any?
}
