/*
 * Runs single-expression sources through DxsExprCompiler. One test evaluates an expression over a
 * close series; the other checks that faulty expressions give exactly one error at the expected
 * column.
 */
package com.fenvetro.dxsp

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class ExprSourceTest {
    private val shell = newShell()

    private fun expr(text: String) = shell.createScript(DxsExprCompiler.newSource("e.expr", "e", text))

    @Test
    fun expressionSourceRunsOverInputSeries() {
        val script = expr("(close + close[1]) / 2 * (if (close > 3) 1 else -1)").valueOrThrow
        // Tick 0 has no close[1], so it has no output. Tick 1 gives (4 + 2) / 2 * 1 = 3, and tick
        // 2 gives (3 + 4) / 2 * -1 = -3.5.
        assertEquals(listOf(null, 3.0, -3.5), script.run(listOf(2.0, 4.0, 3.0)).map { it?.get("") })
    }

    @Test
    fun expressionSourceErrorsAreReported() {
        // A null column skips the position check. "out = close" fails at char 4, the '='.
        val expected = listOf("close +" to null, "close 1" to 6, "out = close" to 4, "close + foo" to 8)
        for ((text, column) in expected) {
            val report = expr(text)
            assertNull(report.valueOrNull, text)
            val error = report.errors.single()
            if (column != null) assertEquals(column, error.region.bounds!!.beginChar, text)
        }
        assertEquals("unresolved reference: foo", expr("close + foo").errors.single().message)
    }
}
