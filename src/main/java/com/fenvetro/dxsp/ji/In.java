package com.fenvetro.dxsp.ji;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a function input: a method parameter or a {@link RuntimeSeries} field.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.PARAMETER, ElementType.FIELD})
public @interface In {
    /**
     * Empty means the field name; {@code "<unnamed>"} means no name.
     */
    String name() default "";

    /**
     * History depth: a number, or the name of a const numeric param.
     */
    String size() default "1";

    /**
     * Value type name; empty means number.
     */
    String type() default "";

    /**
     * Backing enum or class; {@code void.class} means none.
     */
    Class<?> classType() default void.class;

    // Like the other members, this is readable through reflection at run time; size is a string so
    // it can name a const param instead of giving a number.
    String doc() default "";
}
