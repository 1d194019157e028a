/*
 * Runs one script with state, history and branches through the interpreter and then through the
 * JVM bytecode compiler. It expects the same rows from both.
 */
package com.fenvetro.dxsp

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ScriptRunTest {
    private val script = """
        in k = 10
        def prev = close[1]
        def up = close > prev
        def count = count[1] + (if (up) 1 else 0) default 0
        def m: number
        if up && !(close > k) || close == 0 {
            m = count
        } else {
            m = -count
        }
        out = m * 100 + (close - prev)
    """.trimIndent()

    private val closes = listOf(5.0, 7.0, 6.0, 12.0, 0.0)
    /**
     * At tick 1 (close 7, prev 5), count is 1 and 7 > 10 is false, so m = 1 and the output is 100
     * + 2. At tick 2 (close 6), m = −1, giving −100 − 1. At tick 3 (close 12), 12 > k fails, so m
     * = −2, giving −200 + 6. At tick 4 (close 0), close == 0 holds, so m = 2, giving 200 − 12.
     * Tick 0 is null because `prev` has no value yet.
     */
    private val expected = listOf(null, 102.0, -101.0, -194.0, 188.0)

    @Test
    fun interpreterComputesTickByTick() {
        val rows = newShell().compile(script).run(closes)
        assertEquals(expected, rows.map { it?.get("") })
    }

    @Test
    fun bytecodeGeneratorGivesTheSameValues() {
        // The compiler is chosen through the option key, given as a plain string.
        val shell = newShell("dxscript.scriptCompiler" to ScriptCompilerOption.JVM_BYTECODE_COMPILER.name)
        assertEquals(expected, shell.compile(script).run(closes).map { it?.get("") })
    }
}
