/*
 * Compiles one script with three parameters and checks its meta, which holds the docs, the
 * parameter order and the defaults. It derives new scripts through `forkBuilder`, giving parameter
 * values either as script text or through `paramValueFactory`. It also checks the errors that
 * `createProcess` reports for missing or wrong parameters. A fork can be forked again and keeps
 * the values set earlier.
 */
package com.fenvetro.dxsp

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class ScriptParamsTest {
    private val shell = newShell()
    private val script = shell.compile(
        """
        /** Close scaled by k, shifted by add. */
        fun main {
            in src: number
            //* Scale factor.
            in k = 2
            in add: const number = 0.5
            //* The scaled close.
            out = src * k + add
        }
        """.trimIndent()
    )

    @Test
    fun parametersSetByNameChangeValuesAndMetaDescribesThem() {
        val meta = script.meta
        assertEquals("Close scaled by k, shifted by add.", meta.docString)
        assertEquals("The scaled close.", meta.resultDocString)
        // Parameters follow declaration order, and `getParamDefault` accepts either a name or an
        // index, where index 2 is `add`.
        assertEquals(listOf("src", "k", "add"), meta.type.params.map { it.name })
        // `src` has no default and no doc, so both lookups give null.
        assertNull(meta.getParamDefault("src"))
        assertEquals(2.0, meta.getParamDefault("k")!!.valueAsDouble)
        assertEquals(0.5, meta.getParamDefault(2)!!.valueAsDouble)
        assertEquals("Scale factor.", meta.getParamDocString("k"))
        assertNull(meta.getParamDocString("src"))

        // `src` is set to the text `data.close`, which names the input series. With the defaults,
        // closes 1 and 2 give 1·2 + 0.5 = 2.5 and 2·2 + 0.5 = 4.5.
        val base = script.forkBuilder().setParam("src", "data.close").createScript().valueOrThrow
        // This forks from `base`, so `src` stays set. `k` comes from the text "3", and `add` is
        // set by index to 1, so closes 1 and 2 give 4 and 7.
        val scaled = base.forkBuilder().setParam("k", "3")
            .setParam(2, shell.paramValueFactory.createNum(1.0)).createScript().valueOrThrow
        assertEquals(listOf(2.5, 4.5), base.run(listOf(1.0, 2.0)).map { it?.get("") })
        assertEquals(listOf(4.0, 7.0), scaled.run(listOf(1.0, 2.0)).map { it?.get("") })
        // `base` never set `k` and runs on the default, so it reports no value for `k`.
        assertNull(base.getParamValue("k"))
        assertEquals(3.0, scaled.getParamValue("k")!!.valueAsDouble)
    }

    @Test
    fun wrongOrMissingParametersAreReportedByCreateProcess() {
        // Each case builds a fork with the given parameters. `createScript` succeeds, and the
        // problem shows up only at `createProcess`, as exactly one error.
        fun errorOf(vararg params: Pair<String, String>): String {
            val builder = script.forkBuilder()
            params.forEach { (name, value) -> builder.setParam(name, value) }
            val report = builder.createScript().valueOrThrow.createProcess()
            assertNull(report.valueOrNull)
            return report.errors.single().message
        }
        // Ordinals in the messages count from 1, so `src` is the 1st parameter.
        assertEquals("required 1st parameter `src` is not specified for function: `main`", errorOf())
        assertEquals(
            "argument is required to be const for 3rd parameter `add`",
            errorOf("src" to "data.close", "add" to "data.close")
        )
        // A string for the number `k` gives a message with more lines, and only its first line is
        // compared.
        val mismatch = errorOf("src" to "data.close", "k" to "\"x\"")
        assertEquals("argument type does not match for 2nd parameter `k`", mismatch.lines().first())
    }
}
