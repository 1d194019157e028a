/*
 * Joins the left string with the text form of the right value on each evaluation and caps the
 * result's length. `fork` copies the offsets and limits and forks only the series.
 */
package com.fenvetro.dxsp.sc

import com.fenvetro.dxsp.Series
import com.fenvetro.dxsp.ji.Computation
import com.fenvetro.dxsp.ji.ForkContext

internal class ConcatStringComputation(
    private val a: Series,
    private val aOfs: Int,
    private val b: Series,
    private val bOfs: Int,
    private val v: Series,
    private val maxLength: Int,
    private val truncatedPostfix: String
) : Computation {
    override fun fork(ctx: ForkContext): Computation = ConcatStringComputation(
        a.fork(ctx), aOfs, b.fork(ctx), bOfs, v.fork(ctx), maxLength, truncatedPostfix)

    override fun compute() {
        // A left value that is not a `String` counts as empty.
        val l = a.getValue(aOfs) as? String ?: ""
        val r = b.getValue(bOfs).toString()
        var s = l + r
        // With maxLength 5, "abc" + "defg" gives 7 characters, which become "abcde" plus the
        // postfix, so the result can exceed maxLength by the postfix length.
        if (s.length > maxLength) s = s.substring(0, maxLength) + truncatedPostfix
        v.setCurrentValue(s)
    }
}
