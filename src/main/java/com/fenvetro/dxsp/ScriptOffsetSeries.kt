/*
 * Exposes a result series with its offset, plus prefetch, availability and current value read
 * without that offset.
 */
package com.fenvetro.dxsp

public interface ScriptOffsetSeries {
    public val resultSeries: ResultSeries

    public val offset: Int

    public val prefetchWithoutOffset: Int

    public val isAvailableWithoutOffset: Boolean

    public val currentValueWithoutOffset: Any?
}
