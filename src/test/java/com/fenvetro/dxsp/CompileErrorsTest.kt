/*
 * Checks that compiling faulty DxScript text gives a report with no script and errors that carry
 * exact source regions and messages. Helpers compile each text under the id main.dxs and build
 * single-line regions to compare against.
 */
package com.fenvetro.dxsp

import com.fenvetro.dxsp.source.SourceCodeRegion
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class CompileErrorsTest {
    private val shell = newShell()

    private fun errorsOf(text: String): List<ScriptError> {
        val report = shell.createScript(DxsCompiler.newSource("main.dxs", "main", text))
        assertNull(report.valueOrNull)
        return report.errors
    }

    private fun at(line: Int, begin: Int, end: Int = begin) = SourceCodeRegion.withBounds("main.dxs", line, begin, line, end)

    @Test
    fun compileErrorsComeBackInTheReportWithTheirPositions() {
        val syntax = errorsOf("in k = 2\nout = close * * k").single()
        assertEquals(at(1, 14), syntax.region)
        assertTrue(syntax.message.startsWith("syntax error: ") && "='*'" in syntax.message, syntax.message)

        val (mismatch, unknown) = errorsOf("def b: boolean = close\nout = close + foo").also { assertEquals(2, it.size) }
        assertEquals(at(0, 4), mismatch.region)
        assertEquals("unexpected type for value: b\ntype mismatch:\n\texpected: boolean\n\tactual: number", mismatch.message)
        // "foo" spans chars 14 to 16 of "out = close + foo", with the end char inclusive.
        assertEquals(ScriptError(at(1, 14, 16), "unresolved reference: foo"), unknown)
        // The region covers only the imported name "nowhere.x", chars 7 to 15.
        assertEquals(ScriptError(at(0, 7, 15), "unresolved element: nowhere.x"), errorsOf("import nowhere.x\nout = close").single())
        assertEquals(ScriptError(at(0, 6, 10), "array type expects a single argument"), errorsOf("in p: array()\nout = close").single())
        // a function value with a further required param does not unify with a shorter one, even when it comes first
        val funs = "\nfun one {\n in a: number\n out = a\n}\nfun two {\n in a: number\n in b: number\n out = a + b\n}"
        assertEquals(ScriptError(at(0, 8, 36), "type mismatch:\n\texpected: (a: number, b: number) -> number\n\tactual: (a: number) -> number"),
            errorsOf("def g = if (close > 2) &two else &one\nout = g(close)$funs").single())
    }
}
