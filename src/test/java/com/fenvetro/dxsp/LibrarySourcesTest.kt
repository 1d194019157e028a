package com.fenvetro.dxsp

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/**
 * DxScript library sources added to the shell, used by a script through `import` and loaded by full name.
 */
class LibrarySourcesTest {
    /**
     * Every library source is in module lib; the simple name is the function name, so avg is
     * imported as lib.avg.
     */
    private fun libSource(name: String, text: String) = DxsCompiler.newSourceBuilder()
        .setSourceCodeId("lib/$name.dxs").setModuleName("lib").setSimpleName(name).setContent(text.trimIndent()).build()

    // spread imports avg, the source added after it, and calls its own sub-function.
    private val shell = newShellBuilder().addSources(listOf(
        libSource("spread", """
            module lib
            import lib.avg

            fun spread {
                in x: number
                out = half(x - avg(x))
            }

            fun half {
                in v: number
                out = v / 2
            }
        """),
        libSource("avg", """
            in x: number
            in n: const number = 2
            out = sma(x, n)
        """),
    )).build().valueOrThrow

    private val closes = listOf(2.0, 4.0, 10.0)

    @Test
    fun scriptImportsLibraryFunctions() {
        val script = shell.compile("""
            import lib.*
            out = spread(close) * 100 + avg(close, 3)
        """.trimIndent())
        // spread = (close - (close + close[1]) / 2) / 2; avg(close, 3) is available from tick 2 only
        assertEquals(listOf(null, null, 150.0 + 16.0 / 3), script.run(closes).map { it?.get("") })
    }

    @Test
    fun libraryFunctionLoadedAsScript() {
        // Loaded by its full name; its required param x must be bound before a process can be
        // created.
        val script = shell.loadScript("lib.avg").valueOrThrow
            .forkBuilder().setParam("x", "data.close").createScript().valueOrThrow
        // n defaults to 2: (2 + 4) / 2 = 3, then (4 + 10) / 2 = 7.
        assertEquals(listOf(null, 3.0, 7.0), script.run(closes).map { it?.get("") })
    }
}
