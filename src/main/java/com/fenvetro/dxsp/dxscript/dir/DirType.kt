/*
 * Represents DX script type expressions as an immutable tree of four variants, each carrying a
 * source region and an annotation value of type A. Composite variants hold further DirType nodes,
 * so a tree is walked by calling acceptVisitor, which hands the node to the visitor method for its
 * concrete variant. When no region is given, it defaults to an unknown one.
 */
package com.fenvetro.dxsp.dxscript.dir

import com.fenvetro.dxsp.Symbol
import com.fenvetro.dxsp.source.SourceCodeRegion
import com.fenvetro.dxsp.type.FunKind

/**
 * DX script type expression.
 */
sealed class DirType<out A> {
    /**
     * The annotation attached to every node, whatever its variant.
     */
    abstract val a: A
    abstract val region: SourceCodeRegion

    abstract fun <R> acceptVisitor(visitor: DirTypeVisitor<@UnsafeVariance A, out R>): R

    /**
     * Constant variant of [type].
     */
    data class Const<out A>(
        val type: DirType<A>,
        override val region: SourceCodeRegion = SourceCodeRegion.ofUnknown(),
        override val a: A
    ) : DirType<A>() {
        /**
         * Each variant's override calls the visitor method for its own class, so adding a variant
         * also needs a new DirTypeVisitor method.
         */
        override fun <R> acceptVisitor(visitor: DirTypeVisitor<@UnsafeVariance A, out R>): R =
            visitor.visitConst(this)
    }

    /**
     * Type identifier.
     */
    data class Named<out A>(
        val symbol: Symbol,
        val args: DirExpr.Args<@UnsafeVariance A>? = null,
        override val region: SourceCodeRegion = SourceCodeRegion.ofUnknown(),
        override val a: A
    ) : DirType<A>() {
        override fun <R> acceptVisitor(visitor: DirTypeVisitor<@UnsafeVariance A, out R>): R =
            visitor.visitNamed(this)
    }

    /**
     * Record type.
     */
    data class Rec<out A>(
        val fields: Map<String, DirType<A>>,
        override val region: SourceCodeRegion = SourceCodeRegion.ofUnknown(),
        override val a: A
    ) : DirType<A>() {
        override fun <R> acceptVisitor(visitor: DirTypeVisitor<@UnsafeVariance A, out R>): R =
            visitor.visitRec(this)
    }

    /**
     * Function type.
     */
    data class Fun<out A>(
        val kind: FunKind,
        val positional: List<DirType<A>>,
        val named: Map<String, DirType<A>>,
        val optional: Set<String>,
        val result: DirType<A>,
        override val region: SourceCodeRegion = SourceCodeRegion.ofUnknown(),
        override val a: A
    ) : DirType<A>() {
        override fun <R> acceptVisitor(visitor: DirTypeVisitor<@UnsafeVariance A, out R>): R =
            visitor.visitFun(this)
    }
}
