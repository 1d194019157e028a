/*
 * Keeps series in a list indexed by their id, padding gaps with null slots. It rejects any
 * addition after freeze. maxSeriesId records the largest id stored, starting from the constructor
 * value.
 */
package com.fenvetro.dxsp

class SeriesStore(maxSeriesId: Int = 0) {

    var maxSeriesId: Int = maxSeriesId
        private set
    private var isFrozen = false
    /**
     * Capacity is pre-sized only for a positive maxSeriesId.
     */
    private val store: ArrayList<Series?> = if(maxSeriesId > 0) ArrayList(maxSeriesId + 1) else ArrayList()

    /**
     * Returns the backing list itself, null gaps included.
     */
    val allSeries: List<Series?> get() = store

    fun freeze() {
        isFrozen = true
    }

    fun addSeries(s: Series) {
        if (isFrozen) {
            throw IllegalStateException("cannot modify series store after is was frozen")
        }

        val id = s.id
        if (id < 0) {
            throw IllegalArgumentException("unexpected negative id for series $s")
        }

        // Example: with size 2, adding id 4 appends three nulls to reach size 5, then fills index
        // 4.
        if(0 > id || store.size <= id) {
            // pad the store with empty slots so that the id becomes a valid index
            val newSize = id + 1
            store.ensureCapacity(newSize)
            repeat(newSize - store.size) { store.add(null) }
            setSeries(s)
        } else {
            // An id already in range replaces whatever series held that slot.
            setSeries(s)
        }
    }

    private fun setSeries(s: Series) {
        maxSeriesId = Math.max(maxSeriesId, s.id)
        store[s.id] = s
    }

    fun getSeries(id: Int): Series? {
        // Out-of-range ids yield null instead of throwing.
        return if(0 > id || store.size <= id) null else store[id]
    }

    operator fun get(id: Int) = getSeries(id)

    operator fun contains(id: Int) = getSeries(id) != null
}
