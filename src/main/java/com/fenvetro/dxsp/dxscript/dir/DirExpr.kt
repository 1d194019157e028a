/*
 * A tree of immutable expression nodes, each carrying a source region, which defaults to an
 * unknown region, and a value of type A. Each node's acceptVisitor calls the matching visit method
 * on a DirExprVisitor, so callers can process the tree without branching on node types. Call, Spec
 * and Dot take optional Args, a list of Arg values that each pair an expression with an optional
 * parameter symbol.
 */
package com.fenvetro.dxsp.dxscript.dir

import com.fenvetro.dxsp.Symbol
import com.fenvetro.dxsp.source.SourceCodeRegion

sealed class DirExpr<A> {
    abstract val region: SourceCodeRegion
    abstract val a: A

    /**
     * Each subclass passes itself to the visit method for its own kind and returns that result
     * unchanged; the out projection accepts visitors whose result type is a subtype of R.
     */
    abstract fun <R> acceptVisitor(visitor: DirExprVisitor<A, out R>): R

    data class Bool<A>(
        val value: Boolean,
        override val region: SourceCodeRegion = SourceCodeRegion.ofUnknown(),
        override val a: A
    ) : DirExpr<A>() {
        override fun <R> acceptVisitor(visitor: DirExprVisitor<A, out R>): R =
            visitor.visitBool(this)
    }

    data class Num<A>(
        val value: Double,
        override val region: SourceCodeRegion = SourceCodeRegion.ofUnknown(),
        override val a: A
    ) : DirExpr<A>() {
        override fun <R> acceptVisitor(visitor: DirExprVisitor<A, out R>): R =
            visitor.visitNum(this)
    }

    data class Str<A>(
        val value: String,
        override val region: SourceCodeRegion = SourceCodeRegion.ofUnknown(),
        override val a: A
    ) : DirExpr<A>() {
        override fun <R> acceptVisitor(visitor: DirExprVisitor<A, out R>): R =
            visitor.visitStr(this)
    }

    /**
     * A null args and an Args with an empty list are different values, so data class equality and
     * copy keep them apart.
     */
    data class Call<A>(
        val symbol: Symbol,
        val args: Args<A>? = null,
        override val region: SourceCodeRegion = SourceCodeRegion.ofUnknown(),
        override val a: A
    ) : DirExpr<A>() {
        override fun <R> acceptVisitor(visitor: DirExprVisitor<A, out R>): R =
            visitor.visitCall(this)
    }

    data class Spec<A>(
        val symbol: Symbol,
        val args: Args<A>? = null,
        override val region: SourceCodeRegion = SourceCodeRegion.ofUnknown(),
        override val a: A
    ) : DirExpr<A>() {
        override fun <R> acceptVisitor(visitor: DirExprVisitor<A, out R>): R =
            visitor.visitSpec(this)
    }

    /**
     * Dispatch visits only this node, so a visitor that needs left must call acceptVisitor on it
     * itself.
     */
    data class Dot<A>(
        val left: DirExpr<A>,
        val symbol: Symbol,
        val args: Args<A>? = null,
        override val region: SourceCodeRegion = SourceCodeRegion.ofUnknown(),
        override val a: A
    ) : DirExpr<A>() {
        override fun <R> acceptVisitor(visitor: DirExprVisitor<A, out R>): R =
            visitor.visitDot(this)
    }

    /**
     * condi, left and right are all child nodes that acceptVisitor does not descend into;
     * recursion is up to the visitor.
     */
    data class If<A>(
        val condi: DirExpr<A>,
        val left: DirExpr<A>,
        val right: DirExpr<A>,
        override val region: SourceCodeRegion = SourceCodeRegion.ofUnknown(),
        override val a: A
    ) : DirExpr<A>() {
        override fun <R> acceptVisitor(visitor: DirExprVisitor<A, out R>): R =
            visitor.visitIf(this)
    }

    data class Arr<A>(
        val items: List<DirExpr<A>>,
        override val region: SourceCodeRegion = SourceCodeRegion.ofUnknown(),
        override val a: A
    ) : DirExpr<A>() {
        override fun <R> acceptVisitor(visitor: DirExprVisitor<A, out R>): R =
            visitor.visitArr(this)
    }

    /**
     * Args and Arg are not DirExpr subclasses and have no acceptVisitor, so visitors reach their
     * expressions through the owning node.
     */
    data class Args<A>(
        val args: List<Arg<A>> = emptyList(),
        val region: SourceCodeRegion = SourceCodeRegion.ofUnknown(),
        val a: A
    )

    /**
     * paramSymbol is null unless given.
     */
    data class Arg<A>(
        val expr: DirExpr<A>,
        val paramSymbol: Symbol? = null,
        val region: SourceCodeRegion = SourceCodeRegion.ofUnknown(),
        val a: A
    )
}
