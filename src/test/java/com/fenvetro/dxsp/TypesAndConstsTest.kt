/*
 * Registers a Kotlin enum, a class, four constants and the `@Fun` functions of `Orders` with a
 * shell builder. It then runs a script that imports module `shop` and uses them.
 * `collectAnnotated` finds the functions on `Orders`, where `@JvmStatic` makes them static
 * methods. The enum `Side`, with an overriding constant, is passed through `order` and back into
 * `signedQty`.
 */
package com.fenvetro.dxsp

import com.fenvetro.dxsp.ji.Fun
import com.fenvetro.dxsp.ji.JvmReflectSourceCode
import com.fenvetro.dxsp.type.FunKind
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/**
 * A caller's enum and class types and constants, used in a script through the caller's functions.
 */
class TypesAndConstsTest {
    enum class Side {
        BUY,
        // A constant with a body has an anonymous subclass, which must still map to the enum type.
        SELL { override fun sign() = -1.0 };

        open fun sign() = 1.0
    }

    /**
     * The script only passes an `Order` from `order` to `signedQty` and never reads its fields.
     */
    class Order(val side: Side, val qty: Double)

    object Orders {
        @JvmStatic
        @Fun(module = "shop", kind = FunKind.PURE)
        fun order(side: Side, qty: Double): Order = Order(side, qty)

        @JvmStatic
        @Fun(module = "shop", kind = FunKind.PURE)
        fun signedQty(o: Order): Double = o.side.sign() * o.qty
    }

    @Test
    fun typesAndConstsInScript() {
        val builder = newShellBuilder()
        // Every name is registered under `shop.` and reached in the script through `import
        // shop.*`.
        builder.addEnumType("shop.Side", Side::class.java)
            .addClassType("shop.Order", Order::class.java)
            .addConstValue("shop.LIMIT", 5.0)
            .addConstValue("shop.SHORT", Side.SELL)
            .addConstValue("shop.TAG", "q")
            .addConstValue("shop.ON", true)
            .addSources(JvmReflectSourceCode.collectAnnotated(Orders::class.java))
        // At tick 0, 3 > LIMIT fails, so `s` is the default SHORT, which is SELL. qty is −1·3, and
        // text joins "q", "SELL" and "true". At tick 1, close 8 selects BUY, giving 8 and
        // "qBUYfalse".
        val script = builder.build().valueOrThrow.compile("""
            import shop.*
            in side = SHORT
            def s = if (close > LIMIT && ON) Side.BUY else side
            out qty = signedQty(order(s, close))
            out text = TAG + s + (s == Side.SELL)
        """.trimIndent())
        assertEquals(
            listOf(mapOf("qty" to -3.0, "text" to "qSELLtrue"), mapOf("qty" to 8.0, "text" to "qBUYfalse")),
            script.run(listOf(3.0, 8.0)),
        )
    }
}
