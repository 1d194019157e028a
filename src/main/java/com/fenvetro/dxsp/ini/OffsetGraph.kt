/*
 * Stores directed edges between series, grouped per source in insertion order, and derives a
 * forward evaluation order from them. Sources are series that no edge targets except
 * backward-recursive ones. A depth-first search from them, ignoring backward-recursive edges,
 * records each series after those it reaches, and the reversed list is returned. copy duplicates
 * the map and its lists but shares the edge objects.
 */
package com.fenvetro.dxsp.ini

import com.fenvetro.dxsp.Series
import com.fenvetro.dxsp.ext.forEachByIndex

internal class OffsetGraph private constructor(
    private val edges: LinkedHashMap<Series, ArrayList<OffsetEdge>>
) {

    constructor() : this(LinkedHashMap<Series, ArrayList<OffsetEdge>>())

    /**
     * Find all vertices that have no subscribers except backward recursive series.
     * Series that has only backward recursive edges is also target series.
     */
    fun findForwardFlowSources(): LinkedHashSet<Series> {
        // Only series that own edges can be returned; a series that appears only as a target is
        // never a candidate.
        val res = LinkedHashSet<Series>(edges.keys.size)
        res.addAll(edges.keys)
        edges.values.forEach {
            it.forEachByIndex { e -> if (!e.isBackwardRecursive) res.remove(e.to) }
        }
        return res
    }

    fun getAllVertices(): LinkedHashSet<Series> {
        val vertices = LinkedHashSet<Series>(edges.keys)
        vertices.addAll(edges.values.flatten().map { it.to })
        return vertices
    }

    fun getEdges(from: Series): List<OffsetEdge> = edges[from] ?: emptyList()

    fun addEdge(from: Series, edge: OffsetEdge) = edges.getOrPut(from) { ArrayList(1) }.add(edge)

    fun copy() = OffsetGraph(LinkedHashMap<Series, ArrayList<OffsetEdge>>(edges.size).apply {
        edges.forEach { (k, v) -> put(k, ArrayList(v)) }
    })

    fun sortEdges() {
        // Scores are 0 for plain, 10 for forward-recursive, 100 for backward-recursive and 110 for
        // both, so plain edges come first and the stable sort keeps insertion order among equal
        // scores.
        edges.values.forEach { it.sortWith(Comparator { o1, o2 -> o1.sortScore - o2.sortScore }) }
    }

    private val OffsetEdge.sortScore: Int
        get() = (if (isForwardRecursive) 10 else 0) + (if (isBackwardRecursive) 100 else 0)

    fun edgeIterator(): Iterator<Map.Entry<Series, List<OffsetEdge>>> = edges.iterator()

    override fun toString(): String {
        return edges.entries.joinToString { (from, edges) ->
            edges.joinToString { edge -> "@${from.id} $edge" }
        }
    }

    companion object {
        private const val NOT_VISITED = 0
        private const val VISITING = 1
        private const val VISITED = 2

        fun buildForwardFlowOrder(sources: Collection<Series>, g: OffsetGraph, maxSeriesId: Int): List<Series> {
            if (sources.isEmpty())
                return emptyList()

            // Indexed by series id, so every id reached must lie in 0..maxSeriesId.
            val visit = IntArray(maxSeriesId + 1)
            val order = ArrayList<Series>()

            fun dfs(from: Series) {
                visit[from.id] = VISITING
                g.getEdges(from).forEachByIndex {
                    val to = it.to
                    if (!it.isBackwardRecursive && visit[to.id] == NOT_VISITED)
                        dfs(it.to)
                }
                visit[from.id] = VISITED
                // Appended only after all of its reachable targets, which gives post-order.
                order += from
            }
            sources.forEach {
                if (visit[it.id] == NOT_VISITED)
                    dfs(it)
            }
            return order.apply {
                reverse()
            }
        }
    }
}
