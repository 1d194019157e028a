package com.fenvetro.dxsp.ji;

import com.fenvetro.dxsp.type.FunKind;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a static method or a {@link Computation} class as a script function of the given module.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.TYPE})
public @interface Fun {
    // Has no default, so every use of the annotation must name its module.
    String module();

    /**
     * Empty means the method name (or the class simple name).
     */
    String name() default "";

    // Functions are tickers unless another kind, such as FunKind.PURE, is given.
    FunKind kind() default FunKind.TICKER;

    String doc() default "";
}
