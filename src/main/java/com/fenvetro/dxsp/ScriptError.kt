package com.fenvetro.dxsp

import com.fenvetro.dxsp.source.SourceCodeRegion

/**
 * An error in a script, with the region it is found at.
 */
data class ScriptError(val region: SourceCodeRegion, val message: String) {
    /**
     * Prints the region before the message, e.g. `src:1:5-1:7: msg`; an unknown region prints as
     * `<unknown>`.
     */
    override fun toString(): String = "$region: $message"

    companion object {
        @JvmStatic
        fun of(msg: String): ScriptError = ScriptError(SourceCodeRegion.ofUnknown(), msg)

        @JvmStatic
        fun of(region: SourceCodeRegion, msg: String): ScriptError = ScriptError(region, msg)
    }
}
