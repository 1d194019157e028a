/*
 * Compares two series at fixed offsets on each tick and writes the boolean to out; fork forks all
 * three series and keeps the offsets.
 */
package com.fenvetro.dxsp.sc

import com.fenvetro.dxsp.Series
import com.fenvetro.dxsp.ji.Computation
import com.fenvetro.dxsp.ji.ForkContext

internal class GenericObjectEqualsComputation(
  private val a: Series,
  private val aOfs: Int,
  private val b: Series,
  private val bOfs: Int,
  private val out: Series
) : Computation {

  override fun compute() {
    // Kotlin == uses equals, so two nulls compare equal.
    out.setCurrentValueAsBoolean(a.getValue(aOfs) == b.getValue(bOfs))
  }

  override fun fork(ctx: ForkContext): Computation {
    return GenericObjectEqualsComputation(a.fork(ctx), aOfs, b.fork(ctx), bOfs, out.fork(ctx))
  }

}
