package com.fenvetro.dxsp.ji;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a named output field; the field name is the output name.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Out {
    String type() default "";

    /**
     * The default void.class stands for unset, as an annotation member cannot be null.
     */
    Class<?> classType() default void.class;

    String doc() default "";
}
