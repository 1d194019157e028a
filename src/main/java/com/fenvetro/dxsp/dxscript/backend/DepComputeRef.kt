package com.fenvetro.dxsp.dxscript.backend

import com.fenvetro.dxsp.ji.Computation
import kotlin.reflect.KFunction1

/**
 * Same delegation to Computation::compute as ComputeOverrideRef, kept as a distinct object.
 */
internal object DepComputeRef : KFunction1<Computation, Unit> by Computation::compute
