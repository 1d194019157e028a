/*
 * A runtime data series is identified by an integer id and backed by a DataBuffer, which holds the
 * values and decides type and constness. Reads and writes delegate to the buffer. The *WithOffset
 * readers apply the series' fixed offset, and toOffsetSeries wraps it for other offsets. Forking
 * either looks up the series with the same id in a ForkContextImpl, or builds a copy over a forked
 * buffer that keeps the id and tick state.
 */
package com.fenvetro.dxsp

import com.fenvetro.dxsp.ji.ForkContext
import com.fenvetro.dxsp.ji.RuntimeSeries
import com.fenvetro.dxsp.source.SourceCodeRegion
import com.fenvetro.dxsp.type.FunType
import com.fenvetro.dxsp.type.PrimType
import com.fenvetro.dxsp.type.ValueType

open class Series constructor(
    val id: Int,
    internal val buffer: DataBuffer,
    override val region: SourceCodeRegion,
    override val offset: Int = 0,
    override var isInitialized: Boolean = true,
) : IniValue(), RuntimeSeries {

    override var prefetch: Int = 0

    val size: Int
        get() = buffer.getSize()

    var initTicks: Int = 0
    override var computeBarrier: Int = 0

    override val isConst: Boolean
        get() = buffer.isConst()

    /**
     * Only element 0 is read, and it is wrapped by type. A FunType series must hold an IniClosure
     * there, or the cast throws.
     */
    override val unpacked: IniValue
        get() = when (type) {
            PrimType.BOOL -> IniConst.ofBoolean(getValueAsBoolean(0), region)
            PrimType.NUM -> IniConst.ofDouble(getValueAsDouble(0), region)
            is FunType -> getValue(0) as IniClosure
            else -> IniConst(getValue(0), type, region)
        }

    override val type: ValueType get() = buffer.type

    override fun ensureSize(size: Int) {
        buffer.ensureSize(size)
    }

    override fun getValueAsBoolean(offset: Int): Boolean = buffer.getValueAsBool(offset)

    fun getValueWithOffsetAsBoolean(): Boolean = getValueAsBoolean(offset)

    override fun getValueAsDouble(offset: Int): Double = buffer.getValueAsDouble(offset)

    fun getValueWithOffsetAsDouble(): Double = getValueAsDouble(offset)

    override fun getValue(offset: Int): Any? = buffer.getValue(offset)

    fun getValueWithOffset(): Any? = getValue(offset)

    override fun setCurrentValueAsBoolean(value: Boolean) =
        buffer.setCurrentValueFromBoolean(value)

    override fun setCurrentValueAsDouble(value: Double) =
        buffer.setCurrentValueAsDouble(value)

    override fun setCurrentValue(value: Any?) =
        buffer.setCurrentValue(value)

    /**
     * A value at the series offset can be read once the series is initialized, or whenever offset
     * is positive.
     */
    val isValueWithOffsetAvailable: Boolean get() = isInitialized || offset > 0

    /**
     * Offset 0 returns this series itself instead of a wrapper.
     */
    fun toOffsetSeries(offset: Int): RuntimeSeries =
        if (offset == 0) this else OffsetSeries(this, offset)

    val isSetOnCurrentTick: Boolean
        get() = buffer.isSetOnCurrentTick()

    /**
     * For example, prefetch 5 and offset 2 give 7.
     */
    val prefetchWithOffset: Int get() = prefetch + offset

    /**
     * Only the id is compared, so a forked copy with another buffer still equals the original.
     */
    override fun equals(other: Any?): Boolean = this === other || other is Series && id == other.id

    override fun hashCode(): Int = id

    override fun toString(): String {
        // For example, id 4 and offset 2 print as "@4[2](buffer)", while offset 0 prints as
        // "@4(buffer)".
        val offsetStr = "[$offset]".takeIf { offset != 0 } ?: ""
        return "@$id$offsetStr($buffer)"
    }

    /**
     * The context is cast, so a ForkContext of another implementation throws ClassCastException.
     */
    override fun fork(ctx: ForkContext): Series = fork(ctx as ForkContextImpl)

    /**
     * No copy is made here; the series registered under this id in the fork context is returned.
     */
    override fun fork(forkContext: ForkContextImpl): Series = forkContext.getSeriesById(id)

    fun createForkedSeries(newCtx: FunContextImpl): Series {
        val forkedBuffer = buffer.fork(newCtx)
        return createForkedSeriesWithBuffer(forkedBuffer)
    }

    fun createForkedSeriesWithBuffer(forkedBuffer: DataBuffer): Series {
        // If forking left the buffer unchanged, this series is reused as is.
        if (forkedBuffer === buffer) return this

        // The copy keeps the id, offset, initialization flag and tick counters, so it stays equal
        // to the original.
        return Series(id, forkedBuffer, region, offset, isInitialized).also {
            it.initTicks = initTicks
            it.computeBarrier = computeBarrier
            it.prefetch = prefetch
        }
    }

    val domainSeriesDelegate: DomainSeriesDelegate? get() = buffer.getDomainSeriesDelegate()
}
