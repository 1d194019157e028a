package com.fenvetro.dxsp

/**
 * Instance of a [DomainSeriesTemplate] and its implementation.
 *
 * In addition to the data accessible via the [series] property,
 * it also contains a reference to the [template] it was created from.
 */
class DomainSeriesImpl(
    override val template: DomainSeriesTemplateImpl,
    val series: Series,
) : DomainSeries {
    override val delegate: DomainSeriesDelegate?
        get() = series.domainSeriesDelegate

    /**
     * Offset 0 is the current bar; getters and setters go straight to the backing series.
     */
    override var currentValueAsBoolean
        get() = series.getValueAsBoolean(0)
        set(value) {
            series.setCurrentValueAsBoolean(value)
        }
    override var currentValueAsDouble
        get() = series.getValueAsDouble(0)
        set(value) {
            series.setCurrentValueAsDouble(value)
        }
    override var currentValue
        get() = series.getValue(0)
        set(value) {
            series.setCurrentValue(value)
        }

    override fun toString(): String {
        return "$template = $series"
    }

    /**
     * Keeps the same template but looks up the forked series by id, so the fork context must
     * already hold that series id.
     */
    fun fork(forkCtx: ForkContextImpl): DomainSeriesImpl {
        return DomainSeriesImpl(template, forkCtx.getSeriesById(series.id))
    }
}
