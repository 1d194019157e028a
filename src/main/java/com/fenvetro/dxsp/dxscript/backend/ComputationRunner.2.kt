package com.fenvetro.dxsp.dxscript.backend

import com.fenvetro.dxsp.ji.Computation

/**
 * Runs compute on the Computation it is given.
 */
internal object ComputationRunner : (Computation) -> Unit by Computation::compute
