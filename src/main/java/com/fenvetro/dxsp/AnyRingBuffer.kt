/*
 * Ring buffer of arbitrary values, one slot per retained tick. The backing array is allocated on
 * the first write, and getValue returns null before then. Each write fills the offset-zero slot
 * and then stamps the tick. Forking builds a buffer on the forked tick and copies every slot,
 * copying array values one by one when the type is an array.
 */
package com.fenvetro.dxsp

import com.fenvetro.dxsp.type.ArrType
import com.fenvetro.dxsp.type.ValueType

class AnyRingBuffer(override val type: ValueType, tick: SeriesTick) : AbstractRingBuffer(tick) {

    /**
     * Null until the first setCurrentValue; its length is fixed at the size in effect at that
     * moment.
     */
    private var values: Array<Any?>? = null

    override fun getValue(offset: Int): Any? = values?.get(getBufferIndex(offset))

    override fun setCurrentValue(value: Any?) {
        val vals = values ?: createAndSetValues()
        vals[getBufferIndex(0)] = value
        postSet()
    }

    override fun setValueFromPreviousImpl() {
        // Carries the previous tick's value into the current slot, which also marks the buffer as
        // set on this tick.
        setCurrentValue(getValue(1))
    }

    override fun forkImpl(forkedTick: SeriesTick): AbstractRingBuffer {
        val forked = AnyRingBuffer(type, forkedTick)
        val oldValues = values

        forked.values = if (oldValues != null && type.isArr) {
            // Copy elems and set
            val t = (type as ArrType).itemType
            // Null slots stay null through the safe-call copies below.
            val newValues = arrayOfNulls<Any>(getSize())
            val size = getSize()
            when {
                t.isNum -> {
                    for (i in 0 until size) {
                        newValues[i] = (oldValues[i] as DoubleArray?)?.copyOf()
                    }
                }
                t.isBool -> {
                    for (i in 0 until size) {
                        newValues[i] = (oldValues[i] as BooleanArray?)?.copyOf()
                    }
                }
                else -> {
                    for (i in 0 until size) {
                        newValues[i] = (oldValues[i] as Array<*>?)?.copyOf()
                    }
                }
            }
            newValues
        } else {
            // Simple copy
            oldValues?.copyOf()
        }

        return forked
    }

    override fun toString(): String {
        val vals = values
        if (vals != null) {
            val idx = getBufferIndex(0)
            return buildString {
                append("[")
                vals.forEachIndexed { index, v ->
                    if (index > 0) append(", ")
                    // An asterisk marks the slot for the current tick, e.g. size 3 at tick 4 gives
                    // index (4 + 3) % 3 = 1, printed as [a, *b, c].
                    if (index == idx) append("*")
                    append(v)
                }
                append("]")
            }
        } else {
            // No value has been written yet.
            return "[#]"
        }
    }

    private fun createAndSetValues(): Array<Any?> {
        val newValues = arrayOfNulls<Any>(getSize())

        values = newValues
        return newValues
    }
}
