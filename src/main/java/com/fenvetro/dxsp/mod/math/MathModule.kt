/*
 * Registers a `math` script module: each listed JVM math method becomes a pure native function
 * with a script name and a doc string, and π and e become the `math.PI` and `math.E` constants.
 * Each entry's metadata is turned into a Config and paired with the method that the base class
 * looks up by its JVM name, producing JvmMethodSourceCode objects. Both source lists are built
 * once, when the object is initialized. applyConfiguration then hands them, together with the
 * constants and a prelude entry for the module, to a shell builder.
 */
package com.fenvetro.dxsp.mod.math

import com.fenvetro.dxsp.ScriptConstImpl
import com.fenvetro.dxsp.ShellImpl
import com.fenvetro.dxsp.ji.JvmMethodSourceCode
import com.fenvetro.dxsp.ji.JvmReflectSourceCode.Config
import com.fenvetro.dxsp.type.FunKind

/**
 * Module that provides math functions and the `math.PI` and `math.E` constants.
 */
object MathModule : MathModuleBase() {
    /**
     * Describes one exposed function. originName selects the JVM method, and name is what scripts
     * call; name defaults to originName, so only renamed entries such as log to ln pass it.
     */
    private data class MathMethodMeta(
        val originName: String,
        val name: String = originName,
        val doc: String? = null
    ) {
        /**
         * Every function is registered in module `math` as FunKind.PURE, and a null doc falls back
         * to an empty string so Config always receives a non-null value.
         */
        fun toNativeSourceConfig() =
            Config(
                moduleName = "math",
                name = name,
                kind = FunKind.PURE,
                doc = doc ?: "",
            )
    }

    private val unaryMathSources = listOf(
        MathMethodMeta("abs", doc = "Returns absolute value of a number."),
        MathMethodMeta("sin", doc = "Returns the trigonometric sine of an angle."),
        MathMethodMeta("cos", doc = "Returns the trigonometric cosine of an angle."),
        MathMethodMeta("tan", doc = "Returns the trigonometric tangent of an angle."),
        MathMethodMeta(
            "asin",
            doc = "Returns the arc sine of a number; the returned angle is in the range `-PI/2` through `PI/2`."
        ),
        MathMethodMeta(
            "acos",
            doc = "Returns the arc cosine of a number; the returned angle is in the range `0` through `PI`.",
        ),
        MathMethodMeta(
            "atan",
            doc = "Returns the arc tangent of a number; the returned angle is in the range `-PI/2` through `PI/2`.",
        ),
        MathMethodMeta("sinh", doc = "Returns the hyperbolic sine of a number."),
        MathMethodMeta("cosh", doc = "Returns the hyperbolic cosine of a number."),
        MathMethodMeta("tanh", doc = "Returns the hyperbolic tangent of a number."),
        MathMethodMeta("exp", doc = "Returns Euler's number `E` raised to the power of a number."),
        MathMethodMeta("log", "ln", doc = "Returns the natural logarithm (base `E`) of a number."),
        MathMethodMeta("log10", doc = "Returns the base 10 logarithm of a number."),
        MathMethodMeta("sqrt", doc = "Returns the positive square root of a number."),
        MathMethodMeta("cbrt", doc = "Returns the cube root of a number."),
        MathMethodMeta(
            "ceil",
            doc = "Returns the smallest number that is greater than or equal to the argument and is equal to a mathematical integer.",
        ),
        MathMethodMeta(
            "floor",
            doc = "Returns the largest number that is less than or equal to the argument and is equal to a mathematical integer.",
        ),
        MathMethodMeta("signum", "sign", doc = "Returns the signum function of the argument."),
    ).map {
        // The one-argument method is resolved by its JVM name rather than the script name, so
        // script `ln` is backed by `log` and `sign` by `signum`.
        val method = getUnaryMathMethod(it.originName)
        JvmMethodSourceCode.of(method, it.toNativeSourceConfig())
    }

    private val binaryMathSources = listOf(
        MathMethodMeta("pow", doc = "Returns the value of the first argument raised to the power of the second argument."),
        MathMethodMeta("max", doc = "Returns the greater of two numbers."),
        MathMethodMeta("min", doc = "Returns the smaller of two numbers.")
    ).map {
        // This is the same pairing as for the unary functions, but the method is resolved as a
        // two-argument one.
        val method = getBinaryMathMethod(it.originName)
        JvmMethodSourceCode.of(method, it.toNativeSourceConfig())
    }

    /**
     * Every builder this is called with receives the same prebuilt source lists; the constants are
     * registered under their fully qualified `math.` names.
     */
    fun applyConfiguration(fork: ShellImpl.BuilderImpl) {
        fork.addModuleToPrelude("math")

        fork.unsafeAddScriptConst("math.PI", ScriptConstImpl.ofNum(Math.PI))
        fork.unsafeAddScriptConst("math.E", ScriptConstImpl.ofNum(Math.E))

        fork.addSources(unaryMathSources)
        fork.addSources(binaryMathSources)
    }
}
