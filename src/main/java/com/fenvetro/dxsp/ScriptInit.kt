/*
 * Creates and registers every series built during script initialization, records the offset
 * data-flow edges between them in an offset graph, and then derives each series' prefetch depth,
 * compute barrier and, for recursive series, init ticks. Every new series goes through save into
 * one series store, whose ids bound the ordering pass and whose contents the later passes walk.
 * calculateAndAssignPrefetches sets prefetch from longest offset paths. setComputeBarriers reads
 * prefetchWithOffset and lowers barriers along edges. When prefetch alignment is on,
 * setInitTicksForRecursive reads computeBarrier, so barriers must be set before init ticks.
 */
package com.fenvetro.dxsp

import com.fenvetro.dxsp.ini.OffsetEdge
import com.fenvetro.dxsp.ini.OffsetGraph
import com.fenvetro.dxsp.source.SourceCodeRegion
import com.fenvetro.dxsp.type.AnyType
import com.fenvetro.dxsp.type.ArrTypeImpl
import com.fenvetro.dxsp.type.ClassType
import com.fenvetro.dxsp.type.ClassTypeImpl
import com.fenvetro.dxsp.type.EnumTypeImpl
import com.fenvetro.dxsp.type.FunTypeImpl
import com.fenvetro.dxsp.type.PrimType
import com.fenvetro.dxsp.type.ValueType
import com.fenvetro.dxsp.type.ValueTypeFactory
import kotlin.math.max
import kotlin.math.min

class ScriptInit(
    val funCtx: FunContextImpl,
    private val opts: ShellOpts,
    private val types: ValueTypeFactory,
) {
    val enablePrefetchAlign: Boolean get() = opts.enablePrefetchAlign
    internal val maxArrayLength: Int get() = opts.maxArrayLength
    internal val maxStringLength: Int get() = opts.maxStringLength
    internal val truncatedStringPostfix: String get() = opts.truncatedStringPostfix

    fun getEnumType(enumClass: Class<out Enum<*>>): EnumTypeImpl = types.getEnumType(enumClass)
    fun getClassType(aClass: java.lang.Class<*>): ClassTypeImpl = types.getClassType(aClass)
    /**
     * A negative size selects the unsized array type, so any value below zero (not only -1) means
     * "no fixed length".
     */
    fun getArrType(itemType: ValueType, size: Int): ValueType {
        return if (size < 0) types.createArrType(itemType) else types.createArrType(itemType, size)
    }

    /**
     * Constants are not cached: each call with an IniConst saves a new const series, while an
     * existing Series passes through unchanged.
     */
    fun toSeries(value: IniValue): Series {
        return when (value) {
            is IniConst -> when (value.type) {
                PrimType.NUM -> createConstSeriesOfNum(IniValues.unwrapDouble(value), value.region)
                PrimType.BOOL -> createConstSeriesOfBool(IniValues.unwrapBoolean(value), value.region)
                else -> createConstSeriesOfBoxed(value.nullableValue, value.type, value.region)
            }

            is Series -> value
            else -> throw scriptException("cannot create series for value: $value")
        }
    }

    // builds offset graph
    private val graph = OffsetGraph()
    /**
     * Hands out graph.copy() rather than the live graph, so the edges recorded here stay under
     * this object's control.
     */
    internal val offsetGraph: OffsetGraph get() = graph.copy()

    /**
     * For one series, maps each forward-flow source id to the largest summed edge offset found so
     * far on a path from that source.
     */
    class PrefetchInfo(
        private val prefetchByStartId: MutableMap<Int, Int> = LinkedHashMap(),
    ) {
        // A source starts with a zero prefetch toward itself.
        constructor(startId: Int) : this() {
            prefetchByStartId[startId] = 0
        }

        override fun toString(): String {
            return prefetchByStartId.entries.joinToString(prefix = "{ ", postfix = " }") {
                (id, prefetch) ->
                    "@$id -> $prefetch"
            }
        }

        // Longest-path relaxation: each entry of other plus weight replaces the current value only
        // if missing or larger. Example: other {@3 -> 2}, weight 1, this {@3 -> 1} becomes {@3 ->
        // 3}; had this held 5, it would stay 5.
        fun relax(
            other: PrefetchInfo,
            weight: Int,
        ) {
            for ((startSeriesId, otherPrefetch) in other.prefetchByStartId) {
                val prefetch = prefetchByStartId[startSeriesId]
                val candidate = otherPrefetch + weight
                if (prefetch == null || prefetch < candidate) {
                    prefetchByStartId[startSeriesId] = candidate
                }
            }
        }

        operator fun get(startSeriesId: Int): Int? = prefetchByStartId[startSeriesId]

        // An empty map, such as for a series reached by no source, gives zero.
        fun maxOrZero(): Int = prefetchByStartId.values.maxOrNull() ?: 0
    }

    // recursive series -> its dependencies
    private val recursiveDeps: LinkedHashMap<Series, HashSet<Series>> = LinkedHashMap()

    private val seriesStore = SeriesStore()
    /**
     * Maps an offset series id to the id of the series whose buffer it shares, always resolved to
     * the first id in such a chain.
     */
    private val offsetSeriesMapping: HashMap<Int, Int> = HashMap()
    private val seriesFactory = SeriesFactory(funCtx.tick)

    fun makeForkContext(forkedFunCtx: FunContextImpl): ForkContextImpl {
        // The store is frozen before it and the offset mapping are handed to the fork context.
        seriesStore.freeze()
        return ForkContextImpl(forkedFunCtx, seriesStore, offsetSeriesMapping)
    }

    private fun save(s: Series): Series {
        seriesStore.addSeries(s)
        return s
    }

    private fun createConstSeriesOfBool(
        value: Boolean,
        r: SourceCodeRegion,
    ): Series = save(seriesFactory.createConstSeriesOfBool(value, r))

    private fun createConstSeriesOfNum(
        value: Double,
        r: SourceCodeRegion,
    ): Series = save(seriesFactory.createConstSeriesOfNum(value, r))

    private fun createConstSeriesOfBoxed(
        value: Any?,
        t: ValueType,
        r: SourceCodeRegion,
    ): Series = save(seriesFactory.createConstSeriesOfBoxed(value, t, r))

    /**
     * Plain series are the offset-0 case of the factory calls used by the createOffsetSeries
     * methods.
     */
    private fun createSeriesOfBool(r: SourceCodeRegion): Series = save(seriesFactory.createSeriesOfBool(0, r))

    private fun createSeriesOfNum(r: SourceCodeRegion): Series = save(seriesFactory.createSeriesOfNum(0, r))

    private fun createSeriesOfBoxed(
        type: ValueType,
        r: SourceCodeRegion,
    ): Series = save(seriesFactory.createSeriesOfBoxed(type, 0, r))

    fun createOffsetSeriesOfNum(
        offset: Int,
        r: SourceCodeRegion,
    ): Series = save(seriesFactory.createSeriesOfNum(offset, r))

    fun createOffsetSeriesOfBool(
        offset: Int,
        r: SourceCodeRegion,
    ): Series = save(seriesFactory.createSeriesOfBool(offset, r))

    fun createOffsetSeriesOfBoxed(
        type: ValueType,
        offset: Int,
        r: SourceCodeRegion,
    ): Series = save(seriesFactory.createSeriesOfBoxed(type, offset, r))

    private fun createPrimSeries(
        type: PrimType,
        r: SourceCodeRegion,
    ): Series = when (type) {
        PrimType.BOOL -> createSeriesOfBool(r)
        PrimType.NUM -> createSeriesOfNum(r)
        PrimType.STR -> createSeriesOfBoxed(type, r)
    }

    fun createSeries(
        type: ValueType,
        r: SourceCodeRegion,
    ): Series = when (type) {
        is PrimType -> createPrimSeries(type, r)
        is EnumTypeImpl,
        is FunTypeImpl,
        is ArrTypeImpl,
        is AnyType,
        is ClassType -> createSeriesOfBoxed(type, r)
        else -> throw scriptException("cannot create series of $type type", r)
    }

    /**
     * Wraps whatever the provider builds for this template in a DomainSeriesDelegateWrapper and
     * uses it as the new series' buffer.
     */
    private fun createDelegatedSeries(
        domainSeriesDelegateProvider: DomainSeriesDelegate.Provider,
        template: DomainSeriesTemplateImpl,
        r: SourceCodeRegion
    ): Series {
        val customDataType = template.resultType
        val customData = domainSeriesDelegateProvider(funCtx, template)
        val customDataBuffer =
            DomainSeriesDelegateWrapper(
                customDataType,
                customData,
                funCtx,
            )
        val customSeries = seriesFactory.createSeries(customDataBuffer, r)
        return save(customSeries)
    }

    fun createOffsetSeries(
        type: ValueType,
        offset: Int,
        r: SourceCodeRegion,
    ): Series =
        when (type) {
            PrimType.BOOL -> createOffsetSeriesOfBool(offset, r)
            PrimType.NUM -> createOffsetSeriesOfNum(offset, r)
            else -> createOffsetSeriesOfBoxed(type, offset, r)
        }

    fun offsetSeries(
        series: Series,
        offset: Int,
        r: SourceCodeRegion,
        isInitialized: Boolean,
    ): Series {
        val ofsSeries = seriesFactory.offsetSeries(series, offset, r, isInitialized)
        val ofsSeriesId = ofsSeries.id
        val seriesId = series.id
        // A mapping is recorded only when the factory returned a different series that still
        // shares the source's buffer. Lookup goes through the existing mapping, so if 5 maps to 2
        // and offsetting 5 yields 8, then 8 maps to 2 as well.
        if (ofsSeriesId != seriesId)
            if (ofsSeries.buffer === series.buffer) {
                val mapped = offsetSeriesMapping[seriesId] ?: seriesId
                offsetSeriesMapping[ofsSeriesId] = mapped
            }
        return save(ofsSeries)
    }

    internal var domainSeriesStore: DomainSeriesStore = EmptyDomainSeriesStore

    /**
     * Lookup uses both the full name and the template args, so the same template with different
     * args gets its own series; the store is replaced by the value add returns.
     */
    fun getOrCreateDomainSeries(
        template: DomainSeriesTemplateImpl,
        r: SourceCodeRegion,
    ): DomainSeriesImpl {
        val fullName = template.fullName
        return domainSeriesStore.find(fullName, template.args) ?: run {
            val data = createDomainSeries(template, r)
            domainSeriesStore = domainSeriesStore.add(data)

            data
        }
    }

    private fun createDomainSeries(
        template: DomainSeriesTemplateImpl,
        r: SourceCodeRegion
    ): DomainSeriesImpl {
        val resultType = template.resultType
        val customDataFactory = template.delegateProvider
        val data =
            when {
                // Without a delegate provider the domain series is a plain series of the
                // template's result type.
                customDataFactory == null -> createSeries(resultType, r)
                else -> createDelegatedSeries(customDataFactory, template, r)
            }

        return DomainSeriesImpl(template, data)
    }

    fun addOffsetFlow(
        from: Series,
        to: Series,
        offset: Int,
    ) {
        // A const source gets no ensureSize call and, only in debug mode, an edge with offset 0
        // whatever offset was passed.
        if (from.isConst) {
            if (opts.debug) {
                addOffsetFlowWithoutEnsureSize(
                    from,
                    to,
                    0,
                    isForwardRecursive = false,
                    isBackwardRecursive = false
                )
            }
        } else {
            // Makes the source at least offset + 1 long, meeting the precondition below; offset 3
            // needs size 4.
            from.ensureSize(offset + 1)
            addOffsetFlowWithoutEnsureSize(
                from,
                to,
                offset,
                isForwardRecursive = false,
                isBackwardRecursive = false,
            )
        }
    }

    /**
     * @precondition offset < from.getSize()
     */
    internal fun addOffsetFlowWithoutEnsureSize(
        from: Series,
        to: Series,
        offset: Int,
        isForwardRecursive: Boolean = false,
        isBackwardRecursive: Boolean = false
    ) {
        // Series are compared with ==, so a self edge is rejected for any pair the Series equality
        // treats as equal.
        if (from == to) {
            throw scriptException("Self edges are not allowed in DFG: ${from.id}")
        }
        graph.addEdge(from, OffsetEdge(to, offset, isForwardRecursive, isBackwardRecursive))
    }

    /**
     * Each source series uses its own offset as the edge offset, not one shared value.
     */
    fun addFromOffsetFlow(froms: Set<Series>, to: Series) {
        for (from in froms) {
            addOffsetFlow(from, to, from.offset)
        }
    }

    fun addForwardRecursiveOffsetFlow(
        from: Series,
        to: Series,
        offset: Int,
    ) {
        from.ensureSize(offset + 1)
        addOffsetFlowWithoutEnsureSize(
            from,
            to,
            offset,
            isForwardRecursive = true,
            isBackwardRecursive = false
        )
    }

    /**
     * Edges from the common dependencies are added before the edge from init; all go through the
     * deduplicating helper below.
     */
    fun addBackwardRecursiveOffsetFlow(
        recursive: Series,
        init: Series,
        commonSeriesDeps: Set<Series>,
    ) {
        init.offset.takeIf { it < 0 }?.let {
            throw scriptException("recursive init must not have negative offset", init.region)
        }
        for (dep in commonSeriesDeps) {
            addBackwardRecursiveOffsetFlow(recursive, dep)
        }
        addBackwardRecursiveOffsetFlow(recursive, init)
    }

    private fun addBackwardRecursiveOffsetFlow(
        recursive: Series,
        dep: Series,
    ) {
        dep.ensureSize(dep.offset + 1)
        // The set per recursive series drops duplicates, so each (recursive, dep) pair yields at
        // most one backward-recursive edge, carrying the dep's own offset.
        val added = recursiveDeps.getOrPut(recursive) { HashSet(1) }.add(dep)
        if (added) {
            graph.addEdge(
                dep,
                OffsetEdge(
                    recursive,
                    dep.offset,
                    isForwardRecursive = false,
                    isBackwardRecursive = true
                )
            )
        }
    }

    /**
     * Longest offset path from any forward-flow source, computed in forward-flow order;
     * backward-recursive edges never contribute.
     */
    internal fun calculateAndAssignPrefetches() {
        val prefetchInfo: MutableMap<Int, PrefetchInfo> = LinkedHashMap()

        // init every forward flow source with a zero self prefetch
        val sources = graph.findForwardFlowSources()
        sources.forEach { prefetchInfo[it.id] = PrefetchInfo(it.id) }

        // 1. compute the order in a graph with forward flows
        val dataFlowOrder = OffsetGraph.buildForwardFlowOrder(sources, graph, seriesStore.maxSeriesId)

        // 2. range over the ordered series and relax edges
        val visited = HashSet<Int>()
        // Edges into series already processed are skipped, as are backward-recursive edges, so a
        // series' info is only relaxed by predecessors processed before it.
        for (from in dataFlowOrder) {
            val fromPrefetches = prefetchInfo.getOrPut(from.id) { PrefetchInfo() }
            for (edge in graph.getEdges(from)) {
                val toId = edge.to.id
                if (edge.isBackwardRecursive || visited.contains(toId)) {
                    continue
                }

                val toPrefetches = prefetchInfo.getOrPut(toId) { PrefetchInfo() }
                toPrefetches.relax(fromPrefetches, edge.offset)
            }

            visited.add(from.id)
        }

        // 3. assign prefetches
        seriesStore.allSeries.forEach { s ->
            if (s != null && !s.isConst) {
                val info = prefetchInfo[s.id]
                // Non-const series that no source reaches get prefetch 0.
                s.prefetch = info?.maxOrZero() ?: 0
            }
        }
    }

    internal fun setInitTicksForRecursive(initialTick: Int) {
        for ((recursive, deps) in recursiveDeps) {
            deps.onEach {
                if (it.offset < 0) throw scriptException("negative offset is not allowed for recursive series", it.region)
            }

            // Example: deps with prefetchWithOffset 2 and 5 and initialTick 1, alignment off, give
            // initTicks 6; with alignment on, the recursive series' computeBarrier replaces
            // initialTick.
            val maxPrefetchWithOffset = deps.fold(0) { acc, it -> max(acc, it.prefetchWithOffset) }
            recursive.initTicks = maxPrefetchWithOffset + (if (enablePrefetchAlign) recursive.computeBarrier else initialTick)
        }
    }

    internal fun setComputeBarriers(initialTick: Int, maxPrefetchWithOffset: Int) {
        // Visit all Series in reverse topological order and recursively compute barrier for el as
        // min(literal barrier, min(child.barrier for child in children))

        seriesStore.allSeries.forEach { s ->
            if (s != null && !s.isConst) {
                // Starting barrier: the series' gap below the largest prefetchWithOffset, shifted
                // by initialTick. With initialTick 0 and max 7, a series at 3 starts at 4; one at
                // or above 7 starts at initialTick.
                s.computeBarrier = initialTick + max(0, maxPrefetchWithOffset - s.prefetchWithOffset)
            }
        }

        // order edges before the traversal
        graph.sortEdges()

        // Recursive DFS, because we can't do it simple just in order,
        // and can't topologically sort graph, because it can be with recursive back-edges
        val visitedEdges = HashSet<Pair<Int, Int>>()

        // Edges, not series, are marked visited, so a series can be entered once per incoming
        // edge. After a backward-recursive edge is crossed, recursive edges are no longer
        // followed, which keeps cycles through recursive edges from being re-entered.
        fun dfs(from: Series, wentOverBackEdge: Boolean) {
            val fromId = from.id
            for (edge in graph.getEdges(from)) {
                val to = edge.to
                val toId = to.id

                val idEdge = Pair(fromId, toId)
                if (idEdge in visitedEdges ||
                    wentOverBackEdge && (edge.isForwardRecursive || edge.isBackwardRecursive)
                ) {
                    continue
                }
                visitedEdges.add(idEdge)

                dfs(to, wentOverBackEdge || edge.isBackwardRecursive)

                // Runs after the child's subtree is done, so a series' barrier never exceeds that
                // of any series it feeds through a followed edge.
                from.computeBarrier = min(from.computeBarrier, to.computeBarrier)
            }
        }

        // The walk starts only from forward-flow sources; a series reached by no followed edge
        // keeps its starting barrier.
        for (from in graph.findForwardFlowSources()) {
            dfs(from, false)
        }
    }
}
