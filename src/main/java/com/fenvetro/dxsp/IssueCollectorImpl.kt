/*
 * Keeps errors in insertion order, duplicates included, and exposes the live list through a
 * read-only type.
 */
package com.fenvetro.dxsp

class IssueCollectorImpl : IssueCollector {
    private val _errors: MutableList<ScriptError> = ArrayList()

    override val errors: Collection<ScriptError>
        get() = _errors

    override fun addError(scriptError: ScriptError) {
        _errors += scriptError
    }
}
