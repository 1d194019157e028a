/*
 * Six comparison operators, each mapped to its logical negation and to the matching
 * GeneratorAdapter comparison mode.
 */
package com.fenvetro.dxsp

import org.objectweb.asm.commons.GeneratorAdapter

enum class MethodValueCompareOp {
    EQ, NE, LT, GE, GT, LE;

    /**
     * This is negation, not an operand swap: LT maps to GE, not GT.
     */
    val reversed get() = when (this) {
        EQ -> NE
        NE -> EQ
        LT -> GE
        GE -> LT
        GT -> LE
        LE -> GT
    }

    val generatorAdapterMode get() = when (this) {
        EQ -> GeneratorAdapter.EQ
        NE -> GeneratorAdapter.NE
        LT -> GeneratorAdapter.LT
        GE -> GeneratorAdapter.GE
        GT -> GeneratorAdapter.GT
        LE -> GeneratorAdapter.LE
    }
}
