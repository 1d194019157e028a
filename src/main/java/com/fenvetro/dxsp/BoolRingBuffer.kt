/*
 * Keeps a boolean series in an array reached through getBufferIndex, where offset 0 is the current
 * slot and setValueFromPreviousImpl copies offset 1 into it. The array is allocated on first write
 * with getSize() false entries, and reads before that return false. Forks copy the array so each
 * buffer then changes alone.
 */
package com.fenvetro.dxsp

import com.fenvetro.dxsp.type.PrimType
import com.fenvetro.dxsp.type.ValueType

internal class BoolRingBuffer(tick: SeriesTick) : AbstractRingBuffer(tick) {
    companion object {
        private const val DEFAULT_VALUE = false
    }

    override val type: ValueType get() = PrimType.BOOL

    private var values: BooleanArray? = null

    override fun getValueAsBool(offset: Int) = values?.get(getBufferIndex(offset)) ?: DEFAULT_VALUE

    override fun setCurrentValueFromBoolean(value: Boolean) {
        (values ?: createAndSetValues()).set(getBufferIndex(0), value)
        postSet()
    }

    override fun getValue(offset: Int): Any = getValueAsBool(offset)

    /**
     * Throws if value is null or not a Boolean.
     */
    override fun setCurrentValue(value: Any?) {
        setCurrentValueFromBoolean(value as Boolean)
    }

    override fun setValueFromPreviousImpl() {
        setCurrentValueFromBoolean(getValueAsBool(1))
    }

    override fun forkImpl(forkedTick: SeriesTick): AbstractRingBuffer = BoolRingBuffer(forkedTick).also { fork ->
        fork.values = values?.copyOf()
    }

    override fun toString(): String {
        // Prints [#] while nothing has been written; otherwise one t or f per slot, with a star
        // before the current one.
        val values = values ?: return "[#]"
        val index = getBufferIndex(0)
        return buildString {
            append("[")
            values.forEachIndexed { i, v ->
                if (i > 0) append(", ")
                if (i == index) append("*")
                append(if (v) 't' else 'f')
            }
            append("]")
        }
    }

    private fun createAndSetValues() =
        BooleanArray(getSize()).apply {
            fill(DEFAULT_VALUE)
            values = this
        }
}
