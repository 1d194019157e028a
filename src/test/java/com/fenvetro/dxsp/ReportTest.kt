/*
 * Checks `Report`, which holds a value, errors or both, and `SourceCodeRegion`, which names a
 * source id with optional bounds. It covers how each report accessor behaves when errors are
 * present, how a region prints, and how two regions merge.
 */
package com.fenvetro.dxsp

import com.fenvetro.dxsp.source.SourceCodeRegion
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class ReportTest {
    /**
     * The bounds are zero-based, from (2, 4) to (3, 0). `toString` prints them one-based as
     * main.dxs:3:5-4:1.
     */
    private val region = SourceCodeRegion.withBounds("main.dxs", 2, 4, 3, 0)
    private val errors = listOf(ScriptError.of(region, "bad"), ScriptError.of("worse"))

    @Test
    fun `valueOrThrow throws the errors, valueOrNull keeps a value that comes with errors`() {
        // For a report with errors only, the `ScriptException` carries the same errors both
        // directly and through its report.
        val e = assertThrows<ScriptException> { Report.ofErrors(errors).valueOrThrow }
        assertEquals(errors, e.errors)
        assertEquals(errors, e.report.errors)
        assertNull(Report.ofErrors(errors).valueOrNull)

        // A report made with both a value and errors still gives back its value through
        // `valueOrNull`.
        val withErrors = Report.of("v", errors)
        assertEquals("v", withErrors.valueOrNull)
        assertEquals(errors, withErrors.errors)
        // Errors are copied: a live list changed later is not seen through the report.
        val live = errors.toMutableList()
        val copied = Report.of("v", live)
        live.clear()
        assertEquals(errors, copied.errors)
    }

    @Test
    fun `a region keeps its source id and bounds, and merges to the end of another`() {
        assertEquals("main.dxs", region.sourceCodeId)
        assertEquals(SourceCodeRegion.Bounds(2, 4, 3, 0), region.bounds)
        assertEquals("main.dxs:3:5-4:1", region.toString())
        // `ofSource` has no bounds, and `ofUnknown` has no source id.
        assertEquals(null, SourceCodeRegion.ofSource("main.dxs").bounds)
        assertNull(SourceCodeRegion.ofUnknown().sourceCodeId)

        val end = SourceCodeRegion.withBounds("main.dxs", 5, 1, 5, 9)
        // The merged region keeps this region's start (2, 4) and takes the other region's end (5,
        // 9).
        assertEquals(SourceCodeRegion.withBounds("main.dxs", 2, 4, 5, 9), region.merge(end))
        // Another source, or no bounds: this region is kept.
        assertSame(region, region.merge(SourceCodeRegion.withBounds("other.dxs", 5, 1, 5, 9)))
        assertSame(region, region.merge(SourceCodeRegion.ofSource("main.dxs")))
    }
}
