/*
 * Contract for gathering script errors and reading back the ones gathered.
 */
package com.fenvetro.dxsp

interface IssueCollector {
    val errors: Collection<ScriptError>
    fun addError(scriptError: ScriptError)
}
