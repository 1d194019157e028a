/*
 * A function context whose current tick counts from initialTick. For example, tick 15 with
 * initialTick 10 gives 5.
 */
package com.fenvetro.dxsp

import com.fenvetro.dxsp.ji.FunContext

class FunContextImpl(
    val tick: SeriesTick,
    override val env: Any?,
    var initialTick: Int = 0,
) :
    FunContext {

    override val currentTick get() = tick.get() - initialTick
}
