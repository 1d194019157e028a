/*
 * Helpers on any issue collector that test for errors and add one or many errors, where += with a
 * null list adds nothing.
 */
@file:JvmName("IssueCollectorKt")

package com.fenvetro.dxsp

fun IssueCollector.hasErrors() = errors.isNotEmpty()

fun IssueCollector.addErrors(scriptErrors: Iterable<ScriptError>) {
    for (scriptError in scriptErrors)
        addError(scriptError)
}

operator fun IssueCollector.plusAssign(scriptError: ScriptError) = addError(scriptError)

operator fun IssueCollector.plusAssign(scriptErrors: Iterable<ScriptError>?) {
    if (scriptErrors != null)
        addErrors(scriptErrors)
}
