/*
 * Checks three parts of function typing against an sma-like type with a number `x` and a const
 * number `n`. `FunTypeImpl.Builder` rejects duplicate parameter names. `FunTypeSpecializer` fixes
 * arguments and makes those parameters optional. `FunParamSignatureResolver` matches call
 * arguments to parameters and collects the verifier's errors.
 */
package com.fenvetro.dxsp.type

import com.fenvetro.dxsp.Symbol
import com.fenvetro.dxsp.dxscript.verify.FunParamSignatureResolver
import com.fenvetro.dxsp.dxscript.verify.Purity
import com.fenvetro.dxsp.dxscript.verify.TypeInfo
import com.fenvetro.dxsp.source.SourceCodeRegion
import com.fenvetro.dxsp.type.PrimType.BOOL
import com.fenvetro.dxsp.type.PrimType.NUM
import com.fenvetro.dxsp.type.PrimType.STR
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class FunTypeTest {
    /**
     * One region without bounds serves every symbol and error in these tests.
     */
    private val r = SourceCodeRegion.ofSource("main.dxs")

    // sma(x: number, n: const number) -> number
    private val sma = FunTypeImpl.Builder(FunKind.PURE)
        .addParam(NUM, name = "x").addParam(NUM, isConst = true, name = "n").andResult(NUM)

    @Test
    fun `a duplicate parameter name is rejected, also one of a later name`() {
        // The clash is caught even when the duplicate comes after a different name.
        assertThrows<IllegalArgumentException> { FunTypeImpl.Builder().addParam(NUM, name = "x").addParam(BOOL, name = "x") }
        val e = assertThrows<IllegalArgumentException> {
            FunTypeImpl.Builder().addParam(NUM, name = "x").addParam(NUM, name = "n").addParam(BOOL, name = "n")
        }
        assertEquals("duplicate named param `n`", e.message)
        // Unnamed params never clash.
        assertEquals(2, FunTypeImpl.Builder().addParam(NUM).addParam(NUM).build().params.size)
    }

    @Test
    fun `specialising checks type, const and index, and makes the given params optional`() {
        // Each failed `specialize` call returns an error and changes nothing, so the built type
        // still equals `sma`. Index 2 is out of range for two parameters.
        val spec = FunTypeSpecializer(sma)
        assertEquals(
            "argument type does not match for 1st parameter `x`\ntype mismatch:\n\texpected: number\n\tactual: string",
            spec.specialize(r, 0, STR)?.message
        )
        assertEquals("argument is required to be const for 2nd parameter `n`", spec.specialize(r, 1, NUM, false)?.message)
        assertEquals("invalid parameter index: 2", spec.specialize(r, 2)?.message)
        assertEquals(sma, spec.buildSpecializedType())

        // A const number is accepted for `n`. The specialized type marks `n` as optional, shown by
        // the trailing "=" in its type name.
        assertNull(spec.specialize(r, 1, NUM, true))
        val specialized = spec.buildSpecializedType()
        assertEquals("(x: number, n: const number =) -> number", specialized.typeName)
        assertEquals(
            FunParamSignature(listOf(
                FunParamSignature.Param(0, "x", NUM, false, false),
                FunParamSignature.Param(1, "n", NUM, true, true))),
            specialized.getParamSignature()
        )
        // The original type is unchanged.
        assertEquals(false, sma.getParamSignature().params[1].isOptional)
    }

    @Test
    fun `call arguments are matched to parameters by position and name, with the verifier's errors`() {
        // Arguments are resolved in order, then `checkNoMissing` adds an error for each required
        // parameter that is left unbound.
        fun resolve(vararg args: Pair<String?, Purity>) = FunParamSignatureResolver(Symbol("sma", r), sma.getParamSignature()).run {
            args.forEachIndexed { i, (name, purity) -> resolveArg(i, name?.let { Symbol(it, r) }, TypeInfo(NUM, purity), r) }
            checkNoMissing()
            result
        }
        // A positional `x` may be impure. The named `n` is pure, so it satisfies the const rule,
        // and argument i maps to parameter i.
        val ok = resolve(null to Purity.Impure, "n" to Purity.Pure)
        assertEquals(mapOf(0 to 0, 1 to 1), ok.argIndices)
        assertEquals(emptyList<Any>(), ok.errors)

        // The named `n` is impure, which fails the const rule. The next positional argument
        // follows a named one. The third argument exceeds the two parameters and names an unknown
        // `y`. Because nothing binds `x`, it is reported as missing last.
        val bad = resolve("n" to Purity.Impure, null to Purity.Pure, "y" to Purity.Pure)
        assertEquals(
            listOf(
                "expected const value for 2nd parameter `n`",
                "positional argument appears after named",
                "too many arguments: expected maximum 2",
                "no such parameter 'y'",
                "missing required 1st parameter `x`",
            ),
            bad.errors.map { it.message }
        )
    }
}
