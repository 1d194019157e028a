/*
 * Gathers shared Class constants for primitive types, arrays and the runtime interfaces, plus a
 * helper that rewrites a name into characters allowed in Java identifiers.
 */
package com.fenvetro.dxsp;

import com.fenvetro.dxsp.ji.Computation;
import com.fenvetro.dxsp.ji.FunContext;
import com.fenvetro.dxsp.ji.RuntimeSeries;

public class AsmBasedCompiler {

    protected static final Class<?> VOID_CLASS = void.class;
    public static final Class<?> DOUBLE_CLASS = double.class;
    public static final Class<?> BOOLEAN_CLASS = boolean.class;

    protected static final Class<?> INT_CLASS = int.class;
    protected static final Class<?> OBJECT_CLASS = Object.class;
    public static final Class<?> STRING_CLASS = String.class;
    public static final Class<?> DOUBLE_ARRAY_CLASS = double[].class;
    public static final Class<?> BOOLEAN_ARRAY_CLASS = boolean[].class;

    protected static final Class<?> STRING_ARRAY_CLASS = String[].class;
    protected static final Class<?> OBJECT_ARRAY_CLASS = Object[].class;

    protected static final Class<?> COMPUTATION_CLASS = Computation.class;
    public static final Class<?> RUNTIME_SERIES_CLASS = RuntimeSeries.class;

    protected static final Class<?> FUN_CONTEXT_CLASS = FunContext.class;

    /**
     * Each character other than an ASCII letter, digit, underscore or dollar becomes a literal
     * dollar sign (the escape stops it being read as a group reference), so "my-fn.x" turns into
     * "my$fn$x".
     */
    public static String javify(String name) {
        return name.replaceAll("[^\\w\\d_$]", "\\$");
    }

}
