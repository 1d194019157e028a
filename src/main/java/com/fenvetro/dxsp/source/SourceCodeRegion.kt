package com.fenvetro.dxsp.source

/**
 * A place in script source: unknown (no source id), a whole source (no bounds), or bounded lines and
 * chars of a source. Lines and chars are 0-based and the end char is inclusive.
 */
@ConsistentCopyVisibility
data class SourceCodeRegion private constructor(
    val sourceCodeId: String?,
    val bounds: Bounds?
) {
    data class Bounds(val beginLine: Int, val beginChar: Int, val endLine: Int, val endChar: Int)

    /**
     * Spans from the begin of this region to the end of [other]; without bounds on both in the same
     * source, this region is kept.
     */
    fun merge(other: SourceCodeRegion): SourceCodeRegion {
        val b = bounds ?: return this
        val ob = other.bounds ?: return this
        if (sourceCodeId != other.sourceCodeId) return this
        /**
         * Begin comes from this and end from other, with no reordering. For example, 1:0-1:4
         * merged with 3:2-3:9 gives 1:0-3:9; merging in the reverse order puts the begin after the
         * end.
         */
        return SourceCodeRegion(sourceCodeId, Bounds(b.beginLine, b.beginChar, ob.endLine, ob.endChar))
    }

    /**
     * Prints lines and chars 1-based, e.g. `src:1:5-1:7`.
     */
    override fun toString(): String {
        val id = sourceCodeId ?: return "<unknown>"
        val b = bounds ?: return id
        return "$id:${b.beginLine + 1}:${b.beginChar + 1}-${b.endLine + 1}:${b.endChar + 1}"
    }

    companion object {
        /**
         * One shared instance, so every ofUnknown() call returns the same object.
         */
        private val UNKNOWN = SourceCodeRegion(null, null)

        @JvmStatic
        fun ofUnknown(): SourceCodeRegion = UNKNOWN

        @JvmStatic
        fun ofSource(sourceCodeId: String): SourceCodeRegion = SourceCodeRegion(sourceCodeId, null)

        @JvmStatic
        fun withBounds(sourceCodeId: String, beginLine: Int, beginChar: Int, endLine: Int, endChar: Int): SourceCodeRegion =
            SourceCodeRegion(sourceCodeId, Bounds(beginLine, beginChar, endLine, endChar))
    }
}
