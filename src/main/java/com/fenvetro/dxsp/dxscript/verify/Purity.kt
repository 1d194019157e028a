/*
 * Describes a function's purity as pure, impure or dependent on named parameters, and combines
 * purities. Instance merges check for Impure first and then fold through the companion `merge`,
 * while the nullable extension treats null as "no purity yet".
 */
package com.fenvetro.dxsp.dxscript.verify

import com.fenvetro.dxsp.type.FunKind

sealed class Purity {
    /** Supports automatic purity of [autoPurityParams]. **/
    data class Depends(val autoPurityParams: Set<String>) : Purity() {
        /**
         * Merging two Depends unions their sets, so this non-empty rule also holds for merged
         * results.
         */
        init { require(autoPurityParams.isNotEmpty()) { "empty purity dependency set" } }

        override fun toString() = "Purity(autoPurityParams=$autoPurityParams)"
    }
    object Impure : Purity() {
        override fun toString() = "Purity(IMPURE)"
    }
    object Pure : Purity() {
        override fun toString() = "Purity(PURE)"
    }

    /** Merges purity, that is `Impure + any = Impure`, `Pure + Pure = Pure`,
     * `Depends(params1) + Depends(params2) = Depends(params1 + params2)`, `Depends(params) + Pure = Depends(params)`. **/
    infix fun merge(other: Purity) = merge(this, other)

    /** Merges all [purities][Iterable] in the [Iterable]. **/
    infix fun merge(purities: Iterable<Purity>): Purity =
        if (this == Impure) Impure else purities.fold(this, Purity::merge)

    companion object {
        fun exact(isPure: Boolean) = if (isPure) Pure else Impure
        fun exact(kind: FunKind) = exact(kind.isPure)

        // Impure is tested first so it always wins. For example, Pure merged with Depends({b})
        // reaches the else branch and returns Depends({b}).
        fun merge(one: Purity, other: Purity) = when {
            one == Impure || other == Impure -> Impure
            one == Pure && other == Pure -> Pure
            one is Depends && other is Depends -> Depends(one.autoPurityParams + other.autoPurityParams)
            one is Depends -> one
            else -> other
        }

        // An empty iterable, or one holding only nulls, yields null rather than Pure.
        fun merge(purities: Iterable<Purity?>): Purity? {
            var p: Purity? = null
            for (purity in purities) p = p merge purity
            return p
        }
    }
}

/**
 * Null acts as the identity element, so merging with null returns the other side unchanged.
 */
infix fun Purity?.merge(other: Purity?): Purity? = when {
    this == null -> other
    other == null -> this
    else -> this merge other
}
