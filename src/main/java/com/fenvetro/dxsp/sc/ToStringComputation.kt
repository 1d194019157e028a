/*
 * Writes the string form of series a at offset aOfs into series v on each compute, cutting it to
 * maxLength characters plus truncatedPostfix when longer; fork keeps the settings and forks both
 * series.
 */
package com.fenvetro.dxsp.sc

import com.fenvetro.dxsp.Series
import com.fenvetro.dxsp.ji.Computation
import com.fenvetro.dxsp.ji.ForkContext

internal class ToStringComputation(
    private val a: Series,
    private val aOfs: Int,
    private val v: Series,
    private val maxLength: Int,
    private val truncatedPostfix: String,
): Computation {
    override fun compute() {
        val s = "${a.getValue(aOfs)}"
        // A string exactly maxLength long is kept whole; with maxLength 5 and postfix "...",
        // "abcdefg" becomes "abcde...", so results can exceed maxLength by the postfix length.
        if (s.length > maxLength) {
            v.setCurrentValue(s.substring(0, maxLength) + truncatedPostfix)
        } else {
            v.setCurrentValue(s)
        }
    }

    override fun fork(ctx: ForkContext): Computation =
        ToStringComputation(a.fork(ctx), aOfs, v.fork(ctx), maxLength, truncatedPostfix)
}
