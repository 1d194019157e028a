/*
 * Checks how `out`, `set` and configured directives become result fields, and how their rules are
 * reported as script errors. The first test configures `plot` as an output directive, `band` and
 * `line` as named output directives and `color` as a named attribute directive, then compiles and
 * runs a script. The second test compiles small scripts under different options and compares the
 * error messages.
 */
package com.fenvetro.dxsp

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class OutputsTest {
    @Test
    fun namedOutputsAttributesAndDirectives() {
        val shell = newShell(
            DxsCompiler.OPT_OUT_DIRECTIVES to "plot",
            DxsCompiler.OPT_NAMED_OUT_DIRECTIVES to "band, line",
            DxsCompiler.OPT_NAMED_ATTR_DIRECTIVES to "color",
        )
        val process = shell.compile(
            """
            in k = 2
            def mid = close * k
            out a = mid + 1
            out b = close[1]
            set title = "T"
            plot mid
            plot mid - close
            band upper = mid + 10
            color upper = "green"
            """.trimIndent()
        ).createProcess().valueOrThrow

        // Named `out`s keep their names. Each `plot` becomes `_plot_<index>` and `band upper`
        // becomes `_band_upper`. The `set` and `color` attributes are gathered into one trailing
        // `attributes` field.
        assertEquals(
            listOf("a", "b", "_plot_0", "_plot_1", "_band_upper", "attributes"),
            process.result.fields.map { it.generatedName }
        )
        // At tick 1 (close 3, k 2): mid is 6, so a is 7; b is close[1], which is 1; the two plots
        // are 6 and 3; the band is 6 + 10 = 16.
        val row = mapOf(
            "a" to 7.0, "b" to 1.0, "_plot_0" to 6.0, "_plot_1" to 3.0, "_band_upper" to 16.0,
            "attributes.title" to "T", "attributes._color_upper" to "green",
        )
        // At tick 0 no row is available, because `b` reads close[1], which is one tick back.
        assertEquals(listOf(null, row), process.run(listOf(1.0, 3.0)))
    }

    @Test
    fun directiveAndOutputRulesAreReported() {
        fun errorsOf(text: String, vararg options: Pair<String, String>): List<String> =
            newShell(*options).createScript(DxsCompiler.newSource("main.dxs", "main", text)).errors.map { it.message }

        // No option names `plot` as a directive, so it is rejected.
        assertEquals(listOf("unknown directive: plot"), errorsOf("plot close"))
        assertEquals(
            listOf("unknown named directive: band"),
            errorsOf("band up = close", DxsCompiler.OPT_NAMED_ATTR_DIRECTIVES to "color")
        )
        assertEquals(
            listOf("named output and attribute directives must not clash: [band]"),
            errorsOf("out = close", DxsCompiler.OPT_NAMED_OUT_DIRECTIVES to "band", DxsCompiler.OPT_NAMED_ATTR_DIRECTIVES to "band")
        )
        // A default `out` cannot appear together with a `set` attribute.
        assertEquals(
            listOf("default output is not allowed when named outputs or attributes are present"),
            errorsOf("out = close\nset title = \"T\"")
        )
        // Declaring `a` with both `out` and `set` counts as a duplicate. `attributes` is reserved
        // because it names the field that holds the attributes.
        assertEquals(
            listOf("duplicate output or attribute declaration: a", "name `attributes` is reserved"),
            errorsOf("out a = close\nset a = \"T\"\nout attributes = close")
        )
    }
}
