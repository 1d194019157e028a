package com.fenvetro.dxsp

import com.fenvetro.dxsp.source.SourceCodeRegion

/**
 * Carries the script errors that stopped an operation; the message lists them one a line.
 */
open class ScriptException(val errors: List<ScriptError>) : RuntimeException(errors.joinToString("\n")) {

    /**
     * Built anew from the same error list on every read.
     */
    val report: Report<Nothing> get() = Report.ofErrors(errors)

    companion object {
        @JvmStatic
        fun of(msg: String): ScriptException = of(ScriptError.of(msg))

        @JvmStatic
        fun of(region: SourceCodeRegion, msg: String): ScriptException = of(ScriptError.of(region, msg))

        // Every single-error form ends here and wraps the error in a one-element list.
        @JvmStatic
        fun of(error: ScriptError): ScriptException = ScriptException(listOf(error))
    }
}
