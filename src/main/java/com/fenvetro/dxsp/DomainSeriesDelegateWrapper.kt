/*
 * Exposes a DomainSeriesDelegate as a read-only DataBuffer bound to a FunContext: each read passes
 * the offset and this context to the delegate, every setter throws UnsupportedOperationException,
 * and the size only grows, with each growth forwarded to the delegate. Forking forks the delegate
 * into the new context and wraps it anew with its size starting at zero.
 */
package com.fenvetro.dxsp

import com.fenvetro.dxsp.ji.FunContext
import com.fenvetro.dxsp.type.ValueType

/**
 * Sizeable DataBuffer wrapper around DomainSeriesDelegate
 */
internal class DomainSeriesDelegateWrapper(
    override val type: ValueType,
    private val domainSeriesDelegate: DomainSeriesDelegate,
    private val ctx: FunContext
): DataBuffer {
    private var currentSize = 0

    override fun getSize(): Int = currentSize
    override fun ensureSize(size: Int) {
        // Shrink requests are ignored, so after ensureSize(5) a call to ensureSize(3) keeps 5 and
        // skips the delegate.
        if (size > getSize()) {
            currentSize = size
            getDomainSeriesDelegate().ensureSize(size)
        }
    }

    override fun isConst(): Boolean = false
    /**
     * Always reports true, since values are never written through this buffer.
     */
    override fun isSetOnCurrentTick(): Boolean = true

    override fun getValueAsBool(offset: Int): Boolean = getDomainSeriesDelegate().getValueAsBoolean(ctx, offset)
    override fun getValueAsDouble(offset: Int): Double = getDomainSeriesDelegate().getValueAsDouble(ctx, offset)
    override fun getValue(offset: Int): Any? = getDomainSeriesDelegate().getValue(ctx, offset)

    override fun setCurrentValueFromBoolean(value: Boolean) {
        throw UnsupportedOperationException("unable to set value")
    }

    override fun setCurrentValueAsDouble(value: Double) {
        throw UnsupportedOperationException("unable to set value")
    }

    override fun setCurrentValue(value: Any?) {
        throw UnsupportedOperationException("unable to set value")
    }

    override fun fork(newCtx: FunContextImpl): DomainSeriesDelegateWrapper {
        val forkedDelegate = getDomainSeriesDelegate().fork(newCtx)
        return DomainSeriesDelegateWrapper(type, forkedDelegate, newCtx)
    }

    override fun getDomainSeriesDelegate(): DomainSeriesDelegate = domainSeriesDelegate
}
