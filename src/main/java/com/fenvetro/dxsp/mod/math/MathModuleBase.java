/*
 * Looks up java.lang.Math methods by name through reflection.
 */
package com.fenvetro.dxsp.mod.math;

import java.lang.reflect.Method;

public abstract class MathModuleBase {

    public static final String MODULE_NAME = "math";

    protected MathModuleBase() {}

    /**
     * Only the exact double overload matches, so "abs" yields abs(double); an unknown name throws
     * RuntimeException.
     */
    protected static Method getUnaryMathMethod(String name) {
        try {
            return Math.class.getDeclaredMethod(name, double.class);
        } catch (NoSuchMethodException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The same lookup for methods with two doubles, such as pow.
     */
    protected static Method getBinaryMathMethod(String name) {
        try {
            return Math.class.getDeclaredMethod(name, double.class, double.class);
        } catch (NoSuchMethodException e) {
            throw new RuntimeException(e);
        }
    }

}
