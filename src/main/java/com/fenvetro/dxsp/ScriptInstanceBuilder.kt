package com.fenvetro.dxsp

import com.fenvetro.dxsp.ji.Computation

/**
 * Helper class to "append" multiple computations to each other, e.g. subcomputations, pure results
 * and impure results with side effects that must be executed.
 * The resulting instance will compute in the order [add] was called and will have result of [setResult]
 */
internal class ScriptInstanceBuilder {
    private val computations = arrayListOf<Computation>()
    private var result: IniValue? = null

    fun addAll(cs: List<Computation>) = apply {
        cs.forEach(::add)
    }

    fun add(c: Computation) = apply {
        // The empty computation is dropped so that it never takes up a slot in the sequence.
        if (c === EmptyComputation.INSTANCE) return@apply
        when (c) {
            is CompositeComputation -> computations += c.computations
            else -> computations += c
        }
    }

    fun setResult(value: IniValue) = apply {
        result = value
    }

    fun build(): ScriptInstance {
        return ScriptInstance(
            computation = when (computations.size) {
                0 -> EmptyComputation.INSTANCE
                1 -> computations.first()
                else -> CompositeComputation(computations.toList())
            },
            result = result ?: error("Result is not set")
        )
    }
}
