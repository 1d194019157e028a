/*
 * Registers the `math.series.total` module with totalSum, a running sum of every value of series
 * `x` from the prefetch tick on. Each tick adds the current input, with NaN counted as zero, to
 * the previous output, so the output series itself carries the state between ticks.
 */
package com.fenvetro.dxsp.mod.math.series.total;

import com.fenvetro.dxsp.ShellImpl;
import com.fenvetro.dxsp.ji.Computation;
import com.fenvetro.dxsp.ji.Ctx;
import com.fenvetro.dxsp.ji.DefaultOut;
import com.fenvetro.dxsp.ji.ForkContext;
import com.fenvetro.dxsp.ji.Fun;
import com.fenvetro.dxsp.ji.FunContext;
import com.fenvetro.dxsp.ji.In;
import com.fenvetro.dxsp.ji.JvmReflectSourceCode;
import com.fenvetro.dxsp.ji.RuntimeSeries;

import javax.annotation.PostConstruct;

public final class MathSeriesTotalModule {
    private MathSeriesTotalModule() {
    }

    public static final String MODULE_NAME = "math.series.total";

    public static void applyConfiguration(ShellImpl.BuilderImpl builder) {
        builder.addModuleToPrelude(MODULE_NAME);
        builder.addSources(JvmReflectSourceCode.collectAnnotated(MathSeriesTotalModule.class));
    }

    @Fun(module = MathSeriesTotalModule.MODULE_NAME, name = "totalSum", doc = "Sums all values in `x` series.")
    public static final class TotalSum implements Computation {
        @Ctx
        public FunContext funCtx;

        @In
        public RuntimeSeries x;

        @DefaultOut
        public RuntimeSeries out;

        @PostConstruct
        public void init() {
            // Keeps the previous output readable at index 1 for the running total.
            out.ensureSize(2);
        }

        @Override
        public void compute() {
            final int tick = funCtx.getCurrentTick();
            final int prefetch = x.getPrefetch();

            if (tick < prefetch) {
                out.setCurrentValueAsDouble(Double.NaN);
                return;
            }

            final double u = x.getValueAsDouble(0);
            final double d = Double.isNaN(u) ? 0.0 : u;

            // The prefetch tick starts the total and later ticks add to it; e.g. inputs 2, NaN, 5
            // give 2, 2, 7.
            if (tick == prefetch) {
                out.setCurrentValueAsDouble(d);
                return;
            }

            out.setCurrentValueAsDouble(out.getValueAsDouble(1) + d);
        }

        @Override
        public Computation fork(ForkContext ctx) {
            // The fork gets its own forked input and output series plus the function context of
            // the fork context, and carries no other state.
            final TotalSum c = new TotalSum();
            c.x = x.fork(ctx);
            c.out = out.fork(ctx);
            c.funCtx = ctx.getFunContext();
            return c;
        }
    }
}
