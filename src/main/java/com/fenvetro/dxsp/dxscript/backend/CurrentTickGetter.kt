/*
 * Function reference that reads the current tick of a FunContext as an Int.
 */
package com.fenvetro.dxsp.dxscript.backend

import com.fenvetro.dxsp.ji.FunContext

internal val CurrentTickGetter: (FunContext) -> Int = FunContext::currentTick
