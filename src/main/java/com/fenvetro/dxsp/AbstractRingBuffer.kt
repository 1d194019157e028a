/*
 * Ring buffer indexed by a shared tick counter: the slot for an offset is the tick minus the
 * offset, wrapped by the size. Subclasses call postSet after each write to record that tick, and
 * capacity can only grow before the first write.
 */
package com.fenvetro.dxsp

abstract class AbstractRingBuffer(private val tick: SeriesTick) : AbstractDataBuffer() {
    private var size: Int = 1
    private var lastSetOnTick = -1

    override fun isConst(): Boolean = false

    override fun getSize(): Int = size

    open fun setSize(size: Int) {
        this.size = size
    }


    /**
     * Adding getSize() keeps the index non-negative when the offset exceeds the tick, e.g. tick 1,
     * offset 2, size 3 gives (1 - 2 + 3) % 3 = 2.
     */
    protected fun getBufferIndex(offset: Int): Int = (tick.get() - offset + getSize()) % getSize()

    override fun ensureSize(size: Int) {
        // Do nothing for previously set values
        if (lastSetOnTick >= 0) return
        // Requests smaller than the current size are ignored, so the size only grows.
        if (size > getSize()) {
            setSize(size)
        }
    }

    override fun isSetOnCurrentTick(): Boolean = lastSetOnTick == tick.get()

    protected abstract fun setValueFromPreviousImpl()

    override fun fork(newCtx: FunContextImpl): DataBuffer =
        forkImpl(newCtx.tick).also {
            it.lastSetOnTick = lastSetOnTick
            // The fork keeps the write tick and size, so its set-state and slot indexing match the
            // original's.
            it.setSize(getSize())
        }

    protected abstract fun forkImpl(forkedTick: SeriesTick): AbstractRingBuffer

    protected fun postSet() {
        lastSetOnTick = tick.get()
    }
}
