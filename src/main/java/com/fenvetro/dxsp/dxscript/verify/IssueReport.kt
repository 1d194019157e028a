/*
 * Holds a list of script errors and combines reports through null-tolerant plus operators.
 * Combining appends the right report's errors after the left's. A report is stored in a DirContext
 * under the companion Key, and the errors can be handed to an IssueCollector.
 */
package com.fenvetro.dxsp.dxscript.verify

import com.fenvetro.dxsp.IssueCollector
import com.fenvetro.dxsp.ScriptError
import com.fenvetro.dxsp.dxscript.dir.DirContext
import com.fenvetro.dxsp.plusAssign

data class IssueReport(val errors: List<ScriptError>) {
    constructor(errors: Iterable<ScriptError>) : this(errors.toList())
    constructor(error: ScriptError) : this(listOf(error))

    private fun merge(other: IssueReport) = IssueReport(errors + other.errors)

    operator fun plus(other: IssueReport?): IssueReport = if (other == null) this else merge(other)

    companion object Key : DirContext.Key<IssueReport>
}

/**
 * A null receiver returns the other operand unchanged, so null + null is null and null + r is r.
 */
operator fun IssueReport?.plus(other: IssueReport?): IssueReport? = when {
    this == null -> other
    else -> plus(other)
}

internal var DirContext.issueReport: IssueReport
    get() = issueReportOrNull ?: throw IllegalStateException("IssueReport value is not available")
    set(value) {
        set(IssueReport.Key, value)
    }

internal var DirContext.issueReportOrNull: IssueReport?
    get() = get(IssueReport.Key)
    set(value) {
        set(IssueReport.Key, value)
    }

operator fun IssueCollector.plusAssign(issueReport: IssueReport?) {
    plusAssign(issueReport?.errors)
}
