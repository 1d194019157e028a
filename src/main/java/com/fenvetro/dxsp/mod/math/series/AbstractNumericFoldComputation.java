/*
 * Base for sliding-window folds over the last `n` values of series `x`. compute outputs NaN during
 * warm-up ticks and skips repeated work on a tick whose current input has not changed. It
 * delegates the fold to a subclass through computeImpl, telling it whether this is the first tick
 * with a full window. fork builds a fresh subclass instance via forkImpl and copies the shared
 * inputs and output onto it; the fork starts with no remembered tick.
 */
package com.fenvetro.dxsp.mod.math.series;

import com.fenvetro.dxsp.ji.Computation;
import com.fenvetro.dxsp.ji.ConstIn;
import com.fenvetro.dxsp.ji.Ctx;
import com.fenvetro.dxsp.ji.DefaultOut;
import com.fenvetro.dxsp.ji.ForkContext;
import com.fenvetro.dxsp.ji.FunContext;
import com.fenvetro.dxsp.ji.In;
import com.fenvetro.dxsp.ji.RuntimeSeries;

public abstract class AbstractNumericFoldComputation implements Computation {
    @Ctx
    public FunContext funCtx;

    @In(name = "x", size = "n")
    public RuntimeSeries x;

    @ConstIn(name = "n")
    public double n;  // TODO fix type to int

    @DefaultOut
    public RuntimeSeries out;

    /**
     * Tick and current x value of the last non-first compute, used to detect duplicate ticks; -1
     * means none is remembered.
     */
    private int lastComputeTick = -1;
    private double lastComputeX = Double.NaN;

    @Override
    public void compute() {
        final int size = (int) n;
        if (size <= 0) {
            out.setCurrentValueAsDouble(Double.NaN);
            return;
        }

        final int currentTick = funCtx.getCurrentTick();
        // First tick with `n` values available, e.g. prefetch 0 and n = 3 give tick 2.
        final int borderTick = x.getPrefetch() + size - 1;

        if (currentTick < borderTick) {
            out.setCurrentValueAsDouble(Double.NaN);
            return;
        }

        // Ticks moved backwards, so the remembered tick no longer applies.
        if (currentTick < lastComputeTick) {
            lastComputeTick = -1;
        }

        final boolean isFirstCompute = currentTick == borderTick;

        if (isFirstCompute) {
            final double result = computeImpl(true);
            out.setCurrentValueAsDouble(result);
            return;
        }

        // Avoid re-computation for series with duplicate ticks
        final double currentComputeX = x.getValueAsDouble(0);
        // On the same tick with the same x[0], where NaN matches NaN, the earlier output stays in
        // place.
        if (lastComputeTick == currentTick &&
            (lastComputeX == currentComputeX || Double.isNaN(lastComputeX) && Double.isNaN(currentComputeX)))
            {
                return;
            }

        // Do the computation
        final double result = computeImpl(false);
        out.setCurrentValueAsDouble(result);

        lastComputeTick = currentTick;
        lastComputeX = currentComputeX;
    }

    @Override
    public Computation fork(ForkContext ctx) {
        AbstractNumericFoldComputation fork = forkImpl(ctx);
        fork.funCtx = ctx.getFunContext();
        fork.x = this.x.fork(ctx);
        fork.n = this.n;
        fork.out = this.out.fork(ctx);
        return fork;
    }

    protected abstract double computeImpl(boolean isFirstCompute);
    protected abstract AbstractNumericFoldComputation forkImpl(ForkContext ctx);

}
