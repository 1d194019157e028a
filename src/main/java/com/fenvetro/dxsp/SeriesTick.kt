/*
 * A mutable tick counter shared by ring buffers. It can be advanced, rewound, reset, or forked
 * into an independent copy holding the current value.
 */
package com.fenvetro.dxsp

class SeriesTick private constructor(initialTick: Int) {

    constructor() : this(0)

    private var tick: Int = initialTick

    fun get() = tick

    fun inc() {
        tick += 1
        // The value is incremented before the check, so it stays at the maximum when this throws.
        if(tick == Integer.MAX_VALUE) {
            throw scriptException("too many ticks: $tick")
        }
    }

    fun dec(count: Int) {
        tick -= count
        // The subtraction happens first, so the tick is left negative when this throws.
        if(tick < 0) {
            throw IllegalStateException("tick cannot be decremented to negative")
        }
    }

    override fun toString() = "#$tick"

    fun fork() = SeriesTick(tick)

    fun reset(initialTick: Int) {
        tick = initialTick
    }
}
