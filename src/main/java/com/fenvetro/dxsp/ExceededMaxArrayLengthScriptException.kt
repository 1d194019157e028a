/*
 * Builds a script exception saying that an array length went over the allowed maximum, tied to a
 * region of source code.
 */
package com.fenvetro.dxsp

import com.fenvetro.dxsp.source.SourceCodeRegion

class ExceededMaxArrayLengthScriptException private constructor(
    errors: List<ScriptError>
) : ScriptException(errors) {

    companion object {
        /**
         * Wraps exactly one error, placed at the given region.
         */
        fun create(
            maxAllowedLength: Int,
            actualLength: Int,
            region: SourceCodeRegion,
        ): ExceededMaxArrayLengthScriptException {
            val msg = buildErrorMessage(maxAllowedLength, actualLength)
            val err = ScriptError(region, msg)
            return ExceededMaxArrayLengthScriptException(listOf(err))
        }

        /**
         * For example, 10 and 12 give "maximum allowed array length is exceeded: allowed 10, got
         * 12".
         */
        fun buildErrorMessage(maxAllowedLength: Int, actualLength: Int): String {
            return "maximum allowed array length is exceeded: allowed $maxAllowedLength, got $actualLength"
        }
    }
}
