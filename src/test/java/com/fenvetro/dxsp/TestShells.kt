package com.fenvetro.dxsp

import com.fenvetro.dxsp.type.PrimType
import java.util.ServiceLoader

/**
 * Test helpers that join the engine as a caller does: the shell from ServiceLoader, the default
 * configuration, number input series `data.<name>` with module `data` in the prelude.
 */
fun newShellBuilder(vararg options: Pair<String, String>, inputs: List<String> = listOf("close")): Shell.Builder {
    // first() throws NoSuchElementException when no Shell.Service is on the test classpath, and
    // uses the first one found when there are several.
    val builder = ServiceLoader.load(Shell.Service::class.java).first().load().forkBuilder()
        .applyDefaultConfiguration()
    for ((name, value) in options) builder.setOption(name, value)
    for (input in inputs) {
        builder.addDomainSeriesTemplate(
            builder.createDomainSeriesTemplateBuilder().setFullName("data.$input").setResultType(PrimType.NUM).build()
        )
    }
    // With module data in the prelude, a script can name an input as `close` without importing it.
    return builder.addModuleToPrelude("data")
}

fun newShell(vararg options: Pair<String, String>): Shell = newShellBuilder(*options).build().valueOrThrow

fun Shell.compile(text: String, name: String = "main"): Script =
    createScript(DxsCompiler.newSource("$name.dxs", name, text)).valueOrThrow

/**
 * Runs one tick per input value and returns, per tick, the result values by generated name, or null
 * for a tick whose results are not available yet.
 */
fun Process.run(closes: List<Double>): List<Map<String, Any?>?> = closes.map { close ->
    getAllDomainSeries("data.close").forEach { it.currentValueAsDouble = close }
    // Results are read after compute and before advance, which moves the process on to the next
    // tick.
    compute()
    val row = if (isResultValueAvailable()) collectResultSeries().associate { it.generatedName to it.currentValue } else null
    advance()
    row
}

fun Script.run(closes: List<Double>): List<Map<String, Any?>?> = createProcess().valueOrThrow.run(closes)
