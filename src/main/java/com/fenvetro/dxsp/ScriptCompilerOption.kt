package com.fenvetro.dxsp

/**
 * Values of the option `dxscript.scriptCompiler`: how a DxScript function is run.
 */
enum class ScriptCompilerOption {
    INTERPRETER,
    JVM_BYTECODE_COMPILER;

    /**
     * An unknown value gives null, so the caller chooses how to report it.
     */
    companion object {
        /**
         * Matches the constant name, ignoring case.
         */
        fun parseOrNull(value: String): ScriptCompilerOption? =
            values().firstOrNull { it.name.equals(value, ignoreCase = true) }
    }
}
