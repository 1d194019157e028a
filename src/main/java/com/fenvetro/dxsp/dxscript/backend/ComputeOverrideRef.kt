/*
 * Exposes Computation::compute as a named singleton KFunction1 by delegation.
 */
package com.fenvetro.dxsp.dxscript.backend

import com.fenvetro.dxsp.ji.Computation
import kotlin.reflect.KFunction1

internal object ComputeOverrideRef : KFunction1<Computation, Unit> by Computation::compute
