/*
 * Exposes series functions to scripts under std.series: the current tick taken from the function
 * context, and all and any over the latest n values of a boolean series. The @In annotation names
 * the constant input n as the size of x, and applyConfiguration adds the module to the prelude and
 * registers the annotated methods.
 */
package com.fenvetro.dxsp.mod.std.series;

import com.fenvetro.dxsp.ShellImpl;
import com.fenvetro.dxsp.ji.ConstIn;
import com.fenvetro.dxsp.ji.Ctx;
import com.fenvetro.dxsp.ji.Fun;
import com.fenvetro.dxsp.ji.FunContext;
import com.fenvetro.dxsp.ji.In;
import com.fenvetro.dxsp.ji.JvmReflectSourceCode;
import com.fenvetro.dxsp.ji.RuntimeSeries;
import com.fenvetro.dxsp.type.FunKind;

@SuppressWarnings("unused")
public class StdSeriesModule {
    public static final String MODULE_NAME = "std.series";

    private StdSeriesModule() {
        // instantiation is not allowed
    }

    public static void applyConfiguration(ShellImpl.BuilderImpl fork) {
        fork.addModuleToPrelude(MODULE_NAME);
        fork.addSources(JvmReflectSourceCode.collectAnnotated(StdSeriesModule.class));
    }

    @Fun(
        module = MODULE_NAME,
        kind = FunKind.LIGHT,
        doc = "Returns current tick number."
    )
    public static double tick(
        @Ctx FunContext ctx
    ) {
        return ctx.getCurrentTick();
    }

    // Miscellaneous
    @Fun(
        module = MODULE_NAME,
        kind = FunKind.LIGHT,
        doc = "Checks if all of `n` last values are `true` in `x` series."
    )
    public static boolean all(
        @In(name = "x", size = "n", type = "boolean") RuntimeSeries x,
        @ConstIn(name = "n") double n
    ){
        // The int counter is compared with the double n, so a fractional n rounds up: n = 2.5
        // reads offsets 0, 1 and 2, while n of 0 or less reads nothing and returns true.
        for(int i = 0; i < n; i++) {
            boolean v = x.getValueAsBoolean(i);
            if (!v) {
                return false;
            }
        }
        return true;
    }

    @Fun(
        module = MODULE_NAME,
        kind = FunKind.LIGHT,
        doc = "Checks if any of `n` last values are `true` in `x` series."
    )
    public static boolean any(
        @In(name = "x", size = "n", type = "boolean") RuntimeSeries x,
        @ConstIn(name = "n") double n
    ){
        // Uses the same loop bound as all; n of 0 or less reads nothing and returns false.
        for(int i = 0; i < n; i++) {
            boolean v = x.getValueAsBoolean(i);
            if (v) {
                return true;
            }
        }
        return false;
    }


}
