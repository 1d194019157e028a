/*
 * Runs a script that keeps a running total on a `Process`, then forks the process after three
 * ticks. It checks that the original and the fork then continue independently. It also checks that
 * `reset` goes back to tick 0 and that `fork` needs the forking option.
 */
package com.fenvetro.dxsp

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test

class ProcessForkTest {
    // The running total keeps state across ticks; close[1] reads one tick of history.
    private val script = """
        def total = total[1] + close default 0
        out = total * 100 + close[1]
    """.trimIndent()

    private fun Process.outs(closes: List<Double>) = run(closes).map { it?.get("") }

    @Test
    fun forkGoesOnIndependentlyAndResetRestarts() {
        val shell = newShell(ShellOpts.OPT_ENABLE_PROCESS_FORKING to "true")
        val process = shell.compile(script).createProcess().valueOrThrow
        // At tick 0 the total takes its default of 0. Tick 1 adds 2, giving 2, so the output is
        // 2·100 + 1 = 201. Tick 2 gives a total of 5 and an output of 502.
        assertEquals(listOf(null, 201.0, 502.0), process.outs(listOf(1.0, 2.0, 3.0)))

        val fork = process.fork(null)
        // Three ticks have run, and the fork takes over the same tick count.
        assertEquals(3, fork.currentTick)
        // Both start from total 5 and close[1] 3, then diverge.
        assertEquals(listOf(1503.0, 1610.0), process.outs(listOf(10.0, 1.0)))
        assertEquals(listOf(2503.0, 2520.0), fork.outs(listOf(20.0, 0.0)))

        // After `reset`, tick 0 again gives null and the total starts from 0. Tick 1 then gives
        // 4·100 + 7 = 407.
        process.reset()
        assertEquals(0, process.currentTick)
        assertEquals(listOf(null, 407.0), process.outs(listOf(7.0, 4.0)))
    }

    @Test
    fun forkNeedsTheOption() {
        val process = newShell().compile(script).createProcess().valueOrThrow
        process.run(listOf(1.0))
        // Without `OPT_ENABLE_PROCESS_FORKING` the fork is refused, even after a tick has run.
        assertThrows(IllegalStateException::class.java) { process.fork(null) }
    }
}
