/*
 * Exposes a util module whose random function returns a pseudo-random double in [0, 1) from
 * ThreadLocalRandom, which keeps a separate generator per thread so concurrent calls do not share
 * one; applyConfiguration adds the module to the prelude and registers the annotated method.
 */
package com.fenvetro.dxsp.mod.util;

import com.fenvetro.dxsp.ShellImpl;
import com.fenvetro.dxsp.ji.Fun;
import com.fenvetro.dxsp.ji.JvmReflectSourceCode;
import com.fenvetro.dxsp.type.FunKind;

import java.util.concurrent.ThreadLocalRandom;

public final class UtilModule {
    public static final String MODULE_NAME = "util";

    private UtilModule() {
        // instantiation is not allowed
    }

    public static void applyConfiguration(ShellImpl.BuilderImpl fork) {
        fork.addModuleToPrelude(MODULE_NAME);
        fork.addSources(JvmReflectSourceCode.collectAnnotated(UtilModule.class));
    }

    @Fun(
        module = MODULE_NAME,
        kind = FunKind.LIGHT,
        doc = "Returns a random number between zero (inclusive) and one (exclusive)."
    )
    public static double random() {
        return ThreadLocalRandom.current().nextDouble();
    }

}
