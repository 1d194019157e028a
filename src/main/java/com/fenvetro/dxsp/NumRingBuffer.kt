/*
 * Keeps numeric series values in a DoubleArray ring, where AbstractRingBuffer supplies the array
 * length through getSize and maps offsets to slots through getBufferIndex. The array is created
 * lazily on the first write, so reads before any write give NaN. Every write goes through
 * setCurrentValueAsDouble and then calls postSet.
 */
package com.fenvetro.dxsp

import com.fenvetro.dxsp.type.PrimType
import com.fenvetro.dxsp.type.ValueType

/**
 * Numeric buffer that is internally implemented by [AbstractRingBuffer].
 */
internal class NumRingBuffer(tick: SeriesTick) : AbstractRingBuffer(tick) {

    companion object {
        private const val DEFAULT_VALUE = Double.NaN
    }

    /**
     * Stays null until the first write; a fork gets its own copy of the array.
     */
    private var values: DoubleArray? = null

    override val type: ValueType get() = PrimType.NUM

    override fun getValueAsDouble(offset: Int) = values?.let { it[getBufferIndex(offset)] } ?: Double.NaN

    override fun setCurrentValueAsDouble(value: Double) {
        (values ?: createAndSetValues())[getBufferIndex(0)] = value
        postSet()
    }

    override fun getValue(offset: Int): Any = getValueAsDouble(offset)

    override fun setCurrentValue(value: Any?) = setCurrentValueAsDouble(value as Double)

    /**
     * Copies the value one step back (offset 1) into the current slot.
     */
    override fun setValueFromPreviousImpl() = setCurrentValueAsDouble(getValueAsDouble(1))

    override fun forkImpl(forkedTick: SeriesTick): AbstractRingBuffer =
        NumRingBuffer(forkedTick).also { it.values = values?.copyOf() }

    // Current buffer position is marked with "*"
    override fun toString(): String = values?.let { values ->
        val bufferIndex = getBufferIndex(0)
        StringBuilder().apply {
            append("[")
            values.forEachIndexed { index, v ->
                if (index > 0) append(", ")
                if (index == bufferIndex) append("*")
                append(v)
            }
            append("]")
        }.toString()
    } ?: "[#]"

    /**
     * Fills the array with NaN so slots that were never written read as missing.
     */
    private fun createAndSetValues(): DoubleArray = DoubleArray(getSize()).also {
        it.fill(DEFAULT_VALUE)
        values = it
    }
}
