/*
 * Registers the `math.series` module of windowed functions over the last `n` values of a series:
 * maximum, minimum, sum, SMA, WMA and EMA. Each function class extends the fold base, which
 * decides when to compute. All of them except EMA call a stateless helper that rereads the full
 * window each tick. EMA seeds from the window once and then updates from its own previous output.
 * Every helper returns NaN when `n` is zero or negative, and skips NaN inputs rather than
 * propagating them.
 */
package com.fenvetro.dxsp.mod.math.series;

import com.fenvetro.dxsp.ShellImpl;
import com.fenvetro.dxsp.ji.ForkContext;
import com.fenvetro.dxsp.ji.Fun;
import com.fenvetro.dxsp.ji.JvmReflectSourceCode;
import com.fenvetro.dxsp.ji.RuntimeSeries;
import com.fenvetro.dxsp.type.FunKind;

import javax.annotation.PostConstruct;

public final class MathSeriesModule {
    private MathSeriesModule() {
    }

    public static final String MODULE_NAME = "math.series";

    public static void applyConfiguration(ShellImpl.BuilderImpl builder) {
        builder.addModuleToPrelude(MODULE_NAME);
        builder.addSources(JvmReflectSourceCode.collectAnnotated(MathSeriesModule.class));
    }

    @Fun(module = MODULE_NAME, name = "maximum", kind = FunKind.LIGHT, doc = "Finds maximum among last `n` values of series `x`.")
    public static class SeriesMaximumComputation extends AbstractNumericFoldComputation {

        @Override
        protected double computeImpl(boolean isFirstCompute) {
            return pureMaximum(x, n);
        }

        @Override
        protected AbstractNumericFoldComputation forkImpl(ForkContext ctx) {
            return new SeriesMaximumComputation();
        }
    }

    @Fun(module = MODULE_NAME, name = "minimum", kind = FunKind.LIGHT, doc = "Finds minimum among last `n` values of series `x`.")
    public static class SeriesMinimumComputation extends AbstractNumericFoldComputation {

        @Override
        protected double computeImpl(boolean isFirstCompute) {
            return pureMinimum(x, n);
        }

        @Override
        protected AbstractNumericFoldComputation forkImpl(ForkContext ctx) {
            return new SeriesMinimumComputation();
        }

    }

    @Fun(module = MODULE_NAME, name = "sum", kind = FunKind.LIGHT, doc = "Sums last `n` values of `x` series.")
    public static class SeriesSumComputation extends AbstractNumericFoldComputation {

        @Override
        protected double computeImpl(boolean isFirstCompute) {
            return pureSum(x, n);
        }

        @Override
        protected AbstractNumericFoldComputation forkImpl(ForkContext ctx) {
            return new SeriesSumComputation();
        }
    }

    @Fun(module = MODULE_NAME, name = "sma", kind = FunKind.LIGHT, doc = "Calculates SMA (Simple Moving Average) of last `n` values of `x` series.")
    public static class SeriesSmaComputation extends AbstractNumericFoldComputation {

        @Override
        protected double computeImpl(boolean isFirstCompute) {
            return pureSma(x, n);
        }

        @Override
        protected AbstractNumericFoldComputation forkImpl(ForkContext ctx) {
            return new SeriesSmaComputation();
        }
    }

    @Fun(module = MODULE_NAME, name = "ema", doc = "Calculates EMA (Exponential Moving Average) of `x` series")
    public static final class SeriesEmaComputation extends AbstractNumericFoldComputation {
        /**
         * Smoothing factor 2 / (n + 1), e.g. n = 9 gives 0.2; set in init and copied onto forks by
         * forkImpl.
         */
        private double alpha;

        @PostConstruct
        public void init() {
            alpha = 2.0 / ((int) n + 1);
            // Keeps one earlier output value so computeImpl can read the previous EMA at index 1.
            out.ensureSize(2);
        }

        @Override
        protected double computeImpl(boolean isFirstCompute) {
            if (!isFirstCompute) {
                // EMA from the previous tick, kept in this output series.
                final double prev = out.getValueAsDouble(1);
                return prev + alpha * (x.getValueAsDouble(0) - prev);  // Low error version of `alpha * x[0] + (1.0 - alpha) * prev`
            } else {
                // TODO if `alpha` is small then the magnitude of roundoff error grows as n gets larger
                double wSum = 0.0;
                double wCnt = 0.0;
                double beta = 1.0 - alpha;
                // The seed walks from the oldest value to the newest, which gives x[i] the weight
                // beta^i, so the result is a normalized weighted average; e.g. n = 2 gives alpha =
                // 2/3, beta = 1/3 and (3*x[0] + x[1]) / 4.
                for (int i = (int) n - 1; i >= 0; i--) {
                    wSum = x.getValueAsDouble(i) + beta * wSum;
                    wCnt = 1.0 + beta * wCnt;
                }
                return wSum / wCnt;
            }
        }

        @Override
        protected AbstractNumericFoldComputation forkImpl(ForkContext ctx) {
            SeriesEmaComputation fork = new SeriesEmaComputation();
            fork.alpha = this.alpha;
            return fork;
        }
    }

    @Fun(module = MODULE_NAME, name = "wma", kind = FunKind.LIGHT, doc = "Calculates WMA (Weighted Moving Average) of last `n` values of `x` series.")
    public static class SeriesWmaComputation extends AbstractNumericFoldComputation {

        @Override
        protected double computeImpl(boolean isFirstCompute) {
            return pureWma(x, n);
        }

        @Override
        protected AbstractNumericFoldComputation forkImpl(ForkContext ctx) {
            return new SeriesWmaComputation();
        }
    }

    private static double pureMaximum(RuntimeSeries x, double n) {
        final int nn = (int) n;
        if (nn <= 0) {
            return Double.NaN;
        }
        double v = x.getValueAsDouble(0);
        for (int i = 1; i < nn; i++) {
            double u = x.getValueAsDouble(i);
            // NaN handling matches the array maximum: a NaN best is replaced and a NaN candidate
            // never wins, so only an all-NaN window yields NaN.
            if (Double.isNaN(v) || v < u) {
                v = u;
            }
        }
        return v;
    }

    private static double pureMinimum(RuntimeSeries x, double n) {
        final int nn = (int) n;
        if (nn <= 0) {
            return Double.NaN;
        }
        double v = x.getValueAsDouble(0);
        for (int i = 1; i < nn; i++) {
            double u = x.getValueAsDouble(i);
            // Reversed comparison of pureMaximum, with the same NaN rule.
            if (Double.isNaN(v) || u < v) {
                v = u;
            }
        }
        return v;
    }

    private static double pureSum(RuntimeSeries x, double n) {
        final int nn = (int) n;
        if (nn <= 0) {
            return Double.NaN;
        }
        // NaN values are left out, so an all-NaN window sums to 0.0.
        double v = 0.0;
        for (int i = 0; i < nn; i++) {
            double u = x.getValueAsDouble(i);
            if (!Double.isNaN(u)) {
                v += u;
            }
        }
        return v;
    }

    private static double pureSma(RuntimeSeries x, double n) {
        final int nn = (int) n;
        if (nn <= 0) {
            return Double.NaN;
        }
        double v = 0.0;
        // Counts only non-NaN values, so the mean is taken over those; with none, 0.0 / 0 gives
        // NaN.
        int k = 0;
        for (int i = 0; i < nn; i++) {
            double u = x.getValueAsDouble(i);
            if (!Double.isNaN(u)) {
                v += u;
                k++;
            }
        }
        return v / k;
    }

    private static double pureWma(RuntimeSeries x, double n) {
        final int N = (int) n;
        if (N <= 0) {
            return Double.NaN;
        }
        double v = 0.0;
        int k = 0; // k = weight
        // Reads from the oldest value x[N-1] to the newest x[0], so newer values get larger
        // weights. Skipped NaN values take no weight, which keeps the weights a consecutive 1..k.
        for (int i = 1; i <= N; i++) {
            double u = x.getValueAsDouble(N - i);
            if (!Double.isNaN(u)) {
                k++;
                v += k * u;
            }
        }
        // Sum of the weights 1..k; e.g. N = 3 with x[0] = 6, x[1] = 3, x[2] = 0 gives 24 / 6 = 4.
        // With k = 0 this is 0.0 / 0.0, so the result is NaN.
        double denominator = (k * (k + 1)) / 2.0;
        return v / denominator;
    }
}
