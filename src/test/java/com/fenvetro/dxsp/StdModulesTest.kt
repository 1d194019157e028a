/*
 * Each test compiles a script with several `out`s through `newShell`, feeds the closes one per
 * tick, and compares the whole list of rows. A tick whose results aren't available yet gives null.
 * Numeric checks are packed into one number per `out` by weighting the terms with powers of ten,
 * so each term lands in its own decimal place.
 */
package com.fenvetro.dxsp

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/**
 * The standard modules as scripts reach them through the default configuration's prelude.
 */
class StdModulesTest {
    /**
     * Each call builds a fresh shell and process, so no state carries over between scripts.
     */
    private fun run(script: String, vararg closes: Double) = newShell().compile(script).run(closes.toList())

    @Test
    fun std() {
        // One tick with close 7 uses no history, so the single row is available at once. In `cat`,
        // `size(s)` prints as 5.0 because sizes are numbers.
        val rows = run(
            """
            in s = "Hello"
            out ar = -close + +close * 2 / 4 - close % 3
            out inf = -1 / 0
            out cmp = close < 8 && close >= 7 && !(close > 7) && close <= 7 && close != 6 && (close == 7) == true
            out nan = isNaN(NaN) && NaN != NaN && !(NaN <= 1) && isNotNaN(close) && !isNaN(close)
            out str = isEmpty("") && !isEmpty(s) && contains(s, "ell") && startsWith(s, "He") && endsWith(s, "lo") && !endsWith(s, "He")
            out cat = toUpperCase(s) + ":" + size(s) + ":" + toLowerCase(s) + ":" + (close > 1) + ":" + toString(close)
            out eq = s == "Hello" && s != "hello"
            """.trimIndent(),
            7.0,
        )
        // -7 + 7 * 2 / 4 - 7 % 3 = -7 + 3.5 - 1
        assertEquals(
            listOf(mapOf("ar" to -4.5, "inf" to Double.NEGATIVE_INFINITY, "cmp" to true, "nan" to true, "str" to true,
                "cat" to "HELLO:5.0:hello:true:7.0", "eq" to true)),
            rows,
        )
    }

    @Test
    fun stdSeriesAndUtil() {
        // all/any read 3 and 2 values, so the results wait for two ticks of history.
        val rows = run(
            """
            out t = tick()
            out all3 = all(close > 5, 3)
            out any2 = any(close > 8, 2)
            out r = random() >= 0 && random() < 1
            """.trimIndent(),
            6.0, 7.0, 8.0, 4.0, 9.0,
        )
        // `tick()` counts from 0. At tick 2, closes 6, 7 and 8 are all above 5, while neither 7
        // nor 8 is above 8. At tick 3, 4 breaks `all3`. At tick 4, close 9 makes `any2` true. `r`
        // checks that `random` stays in [0, 1).
        assertEquals(
            listOf(null, null,
                mapOf("t" to 2.0, "all3" to true, "any2" to false, "r" to true),
                mapOf("t" to 3.0, "all3" to false, "any2" to false, "r" to true),
                mapOf("t" to 4.0, "all3" to false, "any2" to true, "r" to true)),
            rows,
        )
    }

    /**
     * Each function is checked once per row, using constant arguments or windows of three closes.
     */
    @Test
    fun mathAndMathSeries() {
        // At ticks 2–4 the windows are [5, 1, 0], [1, 0, 8] and [0, 8, 4]. So sma is 2, 3, 4; sum
        // is 6, 9, 12; max is 5, 8, 8; and min is 0, 0, 0. wma weights the newest value by 3, the
        // next by 2 and the oldest by 1, then divides by 6, as in (0·3 + 1·2 + 5)/6 = 7/6. `pi` is
        // floor(314.15…)·1000 + floor(271.8…) = 314271.
        val rows = run(
            """
            out f = abs(-2) + sqrt(16) * 10 + pow(2, 10) + max(3, close) * 1e4 + min(-3, close) * 1e5
            out g = floor(-1.5) + ceil(1.2) * 10 + sign(-3) * 100 + log10(1000) * 1e3 + exp(0) * 1e4 + ln(1) + cos(0) * 1e5 + sin(0)
            out pi = floor(PI * 100) * 1000 + floor(E * 100)
            out mSma = sma(close, 3)
            out mEma = ema(close, 3)
            out mWma = wma(close, 3)
            out mSum = sum(close, 3)
            out mMax = maximum(close, 3)
            out mMin = minimum(close, 3)
            """.trimIndent(),
            5.0, 1.0, 0.0, 8.0, 4.0,
        )
        // f at tick 2: 2 + 40 + 1024 + 3e4 - 3e5; g: -2 + 20 - 100 + 3000 + 10000 + 0 + 1e5 + 0
        val f = 2.0 + 40 + 1024 + 3e4 - 3e5
        // `f` rises by 5e4 at tick 3, where max(3, 8) is 8, and by 1e4 at tick 4, where max(3, 4)
        // is 4. `g` does not depend on close.
        val g = -2.0 + 20 - 100 + 3000 + 10000 + 100000
        // ema: alpha 0.5, seeded at tick 2 with (0 + 1/2 + 5/4) / (1 + 1/2 + 1/4) = 1, then prev + (x - prev) / 2
        assertEquals(
            listOf(null, null,
                mapOf("f" to f, "g" to g, "pi" to 314271.0, "mSma" to 2.0, "mEma" to 1.0, "mWma" to 7.0 / 6, "mSum" to 6.0, "mMax" to 5.0, "mMin" to 0.0),
                mapOf("f" to f + 5e4, "g" to g, "pi" to 314271.0, "mSma" to 3.0, "mEma" to 4.5, "mWma" to 25.0 / 6, "mSum" to 9.0, "mMax" to 8.0, "mMin" to 0.0),
                mapOf("f" to f + 1e4, "g" to g, "pi" to 314271.0, "mSma" to 4.0, "mEma" to 4.25, "mWma" to 28.0 / 6, "mSum" to 12.0, "mMax" to 8.0, "mMin" to 0.0)),
            rows,
        )
    }

    /**
     * Arrays are indexed from 0. At tick 3, b holds [2, 1, 5], so get(b, 2) adds 500 to get(a, 1)
     * = 2. indexOf gives −1 for a value that is missing, so aIdx = 0 + 10 − 100. aMm = 8 + 1·100 +
     * 16·1e4. `total` sums every close so far: 5 + 1 + 2 + 8 = 16, then 20.
     */
    @Test
    fun arraysAndTotal() {
        // b is close[1..3], an array read at offset 1, so results start at tick 3. Under the runtime condition
        // get reads b at that offset; the condition skips tick 0, where b has no value yet.
        val rows = run(
            """
            in n: const number = 3
            def a = toArray(close, n)
            def b = toArray(close[1], 3)
            out aSize = size(a) + size([true, false]) * 10
            out aGet = get(a, 1) + (if (tick() > 0) get(b, 2) else 0) * 100
            out aIdx = indexOf(a, 8) + indexOf(["x", "y"], "y") * 10 + indexOf(a, 99) * 100
            out aMm = maximum(a) + minimum(a) * 100 + maximum([close, 2 * close]) * 1e4
            out bools = all([close > 0, close >= 0]) && !all([close > 0, close < 0]) && any([close < 0, close > 0]) && !any([close < 0])
            out total = totalSum(close)
            """.trimIndent(),
            5.0, 1.0, 2.0, 8.0, 4.0,
        )
        // a, newest first: [8, 2, 1] at tick 3 and [4, 8, 2] at tick 4
        assertEquals(
            listOf(null, null, null,
                mapOf("aSize" to 23.0, "aGet" to 502.0, "aIdx" to -90.0, "aMm" to 160108.0, "bools" to true, "total" to 16.0),
                mapOf("aSize" to 23.0, "aGet" to 108.0, "aIdx" to -89.0, "aMm" to 80208.0, "bools" to true, "total" to 20.0)),
            rows,
        )
        // toArray's size must be const: a series size is a compile error, not a failure at init
        val errors = newShell().createScript(DxsCompiler.newSource("main.dxs", "main", "out = size(toArray(close, close))")).errors
        // Only the first line of the message is compared.
        assertEquals(listOf("no suitable overload for function call: toArray"), errors.map { it.message.lines().first() })
        // A negative const size still compiles, and the error is reported only when the process is
        // created.
        assertEquals(listOf("size must not be negative"), newShell().compile("out = toArray(close, -2)").createProcess().errors.map { it.message })
    }
}
