/*
 * Declares script functions for a test through `@Fun` annotations: `scale` is a pure static
 * function with a const parameter, and `Range` is a computation class that reads an input series
 * and writes two output series. `Range` reads its own outputs one tick back, so `init` must size
 * them before `compute` runs. `fork` builds a copy whose three series are forked through the same
 * context. The nested `Faulty` class holds one static function, one instance method and one
 * computation class.
 */
package com.fenvetro.dxsp;

import com.fenvetro.dxsp.ji.Computation;
import com.fenvetro.dxsp.ji.ConstIn;
import com.fenvetro.dxsp.ji.DefaultOut;
import com.fenvetro.dxsp.ji.ForkContext;
import com.fenvetro.dxsp.ji.Fun;
import com.fenvetro.dxsp.ji.In;
import com.fenvetro.dxsp.ji.Out;
import com.fenvetro.dxsp.ji.RuntimeSeries;
import com.fenvetro.dxsp.type.FunKind;

import javax.annotation.PostConstruct;

/**
 * A caller's own script functions, for JavaFunctionsTest.
 */
public final class MyFunctions {
    private MyFunctions() {
    }

    /**
     * `k` is a const input named `k`, and `x` is an ordinary number. For example, scale(3, 2)
     * returns 6.
     */
    @Fun(module = "my", kind = FunKind.PURE, doc = "Scales `x` by `k`.")
    public static double scale(double x, @ConstIn(name = "k") double k) {
        return x * k;
    }

    /**
     * Lowest and highest value of `x` so far, as a record.
     */
    @Fun(module = "my", name = "range")
    public static class Range implements Computation {
        @In(name = "x")
        public RuntimeSeries x;
        @Out
        public RuntimeSeries lo;
        @Out
        public RuntimeSeries hi;

        /**
         * A size of 2 keeps the current slot and the slot one tick back, which `compute` reads at
         * offset 1.
         */
        @PostConstruct
        public void init() {
            lo.ensureSize(2);
            hi.ensureSize(2);
        }

        @Override
        public void compute() {
            // Before any value is written, offset 1 of `lo` and `hi` reads NaN, so the first tick
            // seeds both with `v`. For example, x of 3 and then 1 gives lo 3 then 1, and hi 3 then
            // 3.
            double v = x.getValueAsDouble(0);
            double l = lo.getValueAsDouble(1);
            double h = hi.getValueAsDouble(1);
            lo.setCurrentValueAsDouble(Double.isNaN(l) ? v : Math.min(l, v));
            hi.setCurrentValueAsDouble(Double.isNaN(h) ? v : Math.max(h, v));
        }

        /**
         * Each series is forked with the same context, so the copy starts with the current history
         * but writes to its own series.
         */
        @Override
        public Computation fork(ForkContext ctx) {
            Range c = new Range();
            c.x = x.fork(ctx);
            c.lo = lo.fork(ctx);
            c.hi = hi.fork(ctx);
            return c;
        }
    }

    /**
     * Functions the reflection compiler must reject.
     */
    public static final class Faulty {
        private Faulty() {
        }

        @Fun(module = "bad")
        public double notStatic(double x) {
            return x;
        }

        /**
         * The parameter is an `int`, while the other functions take `double`.
         */
        @Fun(module = "bad")
        public static double intParam(int x) {
            return x;
        }

        @Fun(module = "bad")
        public static class BothOuts implements Computation {
            @DefaultOut
            public RuntimeSeries out;
            @Out
            public RuntimeSeries other;

            @Override
            public void compute() {
            }

            @Override
            public Computation fork(ForkContext ctx) {
                return this;
            }
        }
    }
}
