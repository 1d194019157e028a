package com.fenvetro.dxsp.ji;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks the default output field, or documents the result of a method.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.METHOD})
public @interface DefaultOut {
    String type() default "";

    // void.class serves as the unset default, since an annotation member cannot default to null.
    Class<?> classType() default void.class;

    String doc() default "";
}
