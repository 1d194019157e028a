/*
 * Exposes basic boolean, number and string operations to scripts under the module name std, each
 * as a static method whose @Fun annotation gives its script name, kind and doc text.
 * applyConfiguration is the entry point: it puts the module in the builder's prelude, registers
 * the std.NaN constant and hands the annotated methods of this class to the builder through
 * JvmReflectSourceCode.collectAnnotated. Numbers are carried as double throughout, so string sizes
 * come back as double too, and all arithmetic and comparisons follow Java's IEEE 754 rules for
 * NaN, infinity and signed zero.
 */
package com.fenvetro.dxsp.mod.std;

import com.fenvetro.dxsp.ScriptConstImpl;
import com.fenvetro.dxsp.ShellImpl;
import com.fenvetro.dxsp.ji.DefaultOut;
import com.fenvetro.dxsp.ji.Fun;
import com.fenvetro.dxsp.ji.In;
import com.fenvetro.dxsp.ji.JvmReflectSourceCode;
import com.fenvetro.dxsp.type.FunKind;

public final class StdModule {
    public static final String MODULE_NAME = "std";

    private StdModule() {
        // instantiation is not allowed
    }

    public static void applyConfiguration(ShellImpl.BuilderImpl fork) {
        fork.addModuleToPrelude(MODULE_NAME);
        // The constant holds Double.NaN, which isNaN and isNotNaN can detect but equals never
        // matches, because NaN == NaN is false in Java.
        fork.unsafeAddScriptConst("std.NaN", ScriptConstImpl.ofNum(Double.NaN));
        fork.addSources(JvmReflectSourceCode.collectAnnotated(StdModule.class));
    }

    // Bool
    @Fun(
        module = MODULE_NAME,
        name = "not",
        kind = FunKind.PURE,
        doc = "Logical negation of boolean value."
    )
    public static boolean not(boolean a) {
        return !a;
    }

    @Fun(
        module = MODULE_NAME,
        name = "equals",
        kind = FunKind.PURE,
        doc = "Checks if the first boolean is equal to the second."
    )
    public static boolean equals(boolean a, boolean b) {
        // Shares the script name equals with the number overload below; the two differ only by
        // their parameter types.
        return a == b;
    }

    // Number
    @Fun(
        module = MODULE_NAME,
        name = "unaryPlus",
        kind = FunKind.PURE,
        doc = "Returns same number."
    )
    public static double unaryPlus(double a) {
        // Unary plus leaves the value unchanged, so -0.0 stays -0.0 and NaN stays NaN.
        return +a;
    }

    @Fun(
        module = MODULE_NAME,
        name = "unaryMinus",
        kind = FunKind.PURE,
        doc = "Negates a number."
    )
    public static double unaryMinus(double a) {
        return -a;
    }

    @Fun(
        module = MODULE_NAME,
        name = "plus",
        kind = FunKind.PURE,
        doc = "Adds the second number to the first."
    )
    public static double plus(double a, double b) {
        return a + b;
    }

    @Fun(
        module = MODULE_NAME,
        name = "minus",
        kind = FunKind.PURE,
        doc = "Subtracts the second number from the first."
    )
    public static double minus(double a, double b) {
        return a - b;
    }

    @Fun(
        module = MODULE_NAME,
        name = "times",
        kind = FunKind.PURE,
        doc = "Multiplies the first number by the second."
    )
    public static double times(double a, double b) {
        return a * b;
    }

    @Fun(
        module = MODULE_NAME,
        name = "div",
        kind = FunKind.PURE,
        doc = "Divides the first number by the second."
    )
    @DefaultOut(
        doc = "division result or `NaN` when the second argument is `0`"
    )
    public static double div(double a, double b) {
        return a / b;
    }

    @Fun(
        module = MODULE_NAME,
        name = "mod",
        kind = FunKind.PURE,
        doc = "Calculates the remainder of dividing the first number by the second."
    )
    public static double mod(double a, double b) {
        // The sign of a non-zero result follows the first operand, so mod(-7, 3) is -1 and mod(7,
        // -3) is 1.
        return a % b; // Double#% by zero results in NaN
    }

    @Fun(
        module = MODULE_NAME,
        name = "lessThan",
        kind = FunKind.PURE,
        doc = "Checks if the first number is less than the second."
    )
    public static boolean lessThan(double a, double b) {
        // A NaN operand makes this and the other three comparisons false, so notLessThan is not
        // the exact negation of lessThan: lessThan(NaN, 1) and notLessThan(NaN, 1) are both false.
        return a < b;
    }

    @Fun(
        module = MODULE_NAME,
        name = "notLessThan",
        kind = FunKind.PURE,
        doc = "Checks if the first number is not less than the second."
    )
    public static boolean notLessThan(double a, double b) {
        return a >= b;
    }

    @Fun(
        module = MODULE_NAME,
        name = "greaterThan",
        kind = FunKind.PURE,
        doc = "Checks if the first number is greater than the second."
    )
    public static boolean greaterThan(double a, double b) {
        return a > b;
    }

    @Fun(
        module = MODULE_NAME,
        name = "notGreaterThan",
        kind = FunKind.PURE,
        doc = "Checks if the first number is not greater than the second."
    )
    public static boolean notGreaterThan(double a, double b) {
        return a <= b;
    }

    @Fun(
        module = MODULE_NAME,
        name = "equals",
        kind = FunKind.PURE,
        doc = "Checks if the first number is equal to the second."
    )
    public static boolean equals(double a, double b) {
        // Uses ==, so equals(NaN, NaN) is false and equals(0.0, -0.0) is true.
        return a == b;
    }

    @Fun(
        module = MODULE_NAME,
        kind = FunKind.PURE,
        doc = "Checks if a number is `NaN`."
    )
    public static boolean isNaN(double a) {
        // The only dependable NaN test here, since equals and every comparison return false when a
        // NaN is involved.
        return Double.isNaN(a);
    }

    @Fun(
        module = MODULE_NAME,
        kind = FunKind.PURE,
        doc = "Checks if a number is not `NaN`."
    )
    public static boolean isNotNaN(double a) {
        return !Double.isNaN(a);
    }

    // Str
    @Fun(
        module = MODULE_NAME,
        name = "isEmpty",
        kind = FunKind.PURE,
        doc = "Checks if a string is empty."
    )
    public static boolean strIsEmpty(@In(name = "s") String s) {
        // A null s throws NullPointerException here, as it does in the other string functions
        // below.
        return s.isEmpty();
    }

    @Fun(
        module = MODULE_NAME,
        name = "size",
        kind = FunKind.PURE,
        doc = "Returns number of characters in the string."
    )
    public static double strSize(@In(name = "s") String s) {
        // Counts UTF-16 code units, so a character outside the Basic Multilingual Plane counts as
        // 2; the int length is widened to double.
        return s.length();
    }

    @Fun(
        module = MODULE_NAME,
        name = "contains",
        kind = FunKind.PURE,
        doc = "Checks if string `s` contains string `p`."
    )
    public static boolean strContains(@In(name = "s") String s, @In(name = "suffix") String p) {
        // Matches p as a literal, case-sensitive substring anywhere in s; for example
        // contains("abc", "bc") is true and contains("abc", "B") is false.
        return s.contains(p);
    }

    @Fun(
        module = MODULE_NAME,
        name = "startsWith",
        kind = FunKind.PURE,
        doc = "Checks if string `s` starts with string `p`."
    )
    public static boolean strStartsWith(@In(name = "s") String s, @In(name = "prefix") String p) {
        return s.startsWith(p);
    }

    @Fun(
        module = MODULE_NAME,
        name = "endsWith",
        kind = FunKind.PURE,
        doc = "Checks if string `s` ends with string `p`."
    )
    public static boolean strEndsWith(@In(name = "s") String s, @In(name = "postfix") String p) {
        return s.endsWith(p);
    }

    @Fun(
        module = MODULE_NAME,
        name = "toLowerCase",
        kind = FunKind.PURE,
        doc = "Converts all characters of string `s` to lower case."
    )
    public static String strToLowerCase(@In(name = "s") String s) {
        // Uses the JVM's default locale, so the result can depend on where the program runs;
        // toUpperCase below does the same.
        return s.toLowerCase();
    }

    @Fun(
        module = MODULE_NAME,
        name = "toUpperCase",
        kind = FunKind.PURE,
        doc = "Converts all characters of string `s` to upper case."
    )
    public static String strToUpperCase(@In(name = "s") String s) {
        return s.toUpperCase();
    }
}
