/*
 * A stateless Computation that does nothing, shared through one instance.
 */
package com.fenvetro.dxsp;

import com.fenvetro.dxsp.ji.Computation;
import com.fenvetro.dxsp.ji.ForkContext;

public final class EmptyComputation implements Computation {

    public static final EmptyComputation INSTANCE = new EmptyComputation();

    private EmptyComputation() {}

    @Override
    public void compute() {
        // Do nothing
    }

    /**
     * With no state, forking returns the same shared instance.
     */
    @Override
    public Computation fork(ForkContext ctx) {
        return this;
    }

}
