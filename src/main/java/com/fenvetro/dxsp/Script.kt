package com.fenvetro.dxsp

/**
 * A compiled script with its parameter values; [createProcess] starts an execution.
 */
interface Script {
    val meta: ScriptMeta

    /**
     * Only values set explicitly are returned, not the defaults.
     */
    fun getParamValue(paramName: String): ScriptParamValue?

    fun forkBuilder(): Builder

    fun createProcess(): Report<Process>

    /**
     * [env] is passed to functions as `FunContext.env`.
     */
    fun createProcess(env: Any?): Report<Process>

    /**
     * A string value is parsed as a boolean, a number, a "quoted" string, a `&fullName` reference
     * to a script or the full name of a domain series template.
     */
    interface Builder {
        fun setParam(paramIndex: Int, paramValue: String): Builder
        // An unknown name or an unparsable value throws ScriptException here instead of returning
        // a report, as the example catches.
        fun setParam(paramName: String, paramValue: String): Builder
        fun setParam(paramIndex: Int, paramValue: ScriptParamValue): Builder
        fun setParam(paramName: String, paramValue: ScriptParamValue): Builder
        fun setParam(paramIndex: Int, paramValue: ScriptConst): Builder
        fun setParam(paramName: String, paramValue: ScriptConst): Builder

        fun createScript(): Report<Script>
    }
}
