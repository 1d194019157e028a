/*
 * Registers the `math.array` module and provides pure maximum and minimum over a whole double
 * array. Both return NaN for an empty array and skip NaN elements, so the result is NaN only when
 * every element is NaN.
 */
package com.fenvetro.dxsp.mod.math.arr;

import com.fenvetro.dxsp.ShellImpl;
import com.fenvetro.dxsp.ji.Fun;
import com.fenvetro.dxsp.ji.In;
import com.fenvetro.dxsp.ji.JvmReflectSourceCode;
import com.fenvetro.dxsp.type.FunKind;

public final class MathArrayModule {
    private MathArrayModule() {
    }

    public static final String MODULE_NAME = "math.array";

    public static void applyConfiguration(ShellImpl.BuilderImpl builder) {
        builder.addModuleToPrelude(MODULE_NAME);
        builder.addSources(JvmReflectSourceCode.collectAnnotated(MathArrayModule.class));
    }

    @Fun(module = MathArrayModule.MODULE_NAME, kind = FunKind.PURE, doc = "Finds max number in an array.")
    public static double maximum(
        @In(name = "arr") double[] array
    ) {
        final int size = array.length;
        if (size == 0) {
            return Double.NaN;
        }
        double v = array[0];
        for (int i = 1; i < size; i++) {
            double u = array[i];
            // A NaN current best is always replaced, while a NaN candidate never wins because
            // comparisons with NaN are false; e.g. [NaN, 3, NaN, 5] gives 5.
            if (Double.isNaN(v) || v < u) {
                v = u;
            }
        }
        return v;
    }

    @Fun(module = MathArrayModule.MODULE_NAME, kind = FunKind.PURE, doc = "Finds min number in an array.")
    public static double minimum(
        @In(name = "arr") double[] array
    ) {
        final int size = array.length;
        if (size == 0) {
            return Double.NaN;
        }
        double v = array[0];
        for (int i = 1; i < size; i++) {
            double u = array[i];
            // Same NaN rule as maximum with the comparison reversed, so [NaN, 4, 1] gives 1.
            if (Double.isNaN(v) || u < v) {
                v = u;
            }
        }
        return v;
    }
}
