/*
 * Function object that runs the given computation by calling its compute method.
 */
package com.fenvetro.dxsp.dxscript.backend

import com.fenvetro.dxsp.ji.Computation

internal object ComputationRunner : (Computation) -> Unit {
            override fun invoke(computation: Computation) {
                computation.compute()
            }
        }
