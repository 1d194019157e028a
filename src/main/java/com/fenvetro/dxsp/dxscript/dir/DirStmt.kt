package com.fenvetro.dxsp.dxscript.dir

import com.fenvetro.dxsp.Symbol
import com.fenvetro.dxsp.source.SourceCodeRegion

/**
 * The DirStmt statements.
 *
 * That are statements of a program.
 *
 */
sealed class DirStmt<A> {
    /**
     * Name-binding parameter declaration with an optional default value.
     */
    data class Param<A>(
        val symbol: Symbol,
        /**
         * Genuine type of the parameter, if known.
         *
         * It can be not `null` even if [paramDefault] is `null`.
         */
        val type: DirType<A>?,
        /**
         * A default value used if parameter value is not specified.
         */
        val paramDefault: DirExpr<A>?,
        /**
         * The text of the expression that calculates the default value.
         *
         * For reporting purposes only.
         */
        val exprText: String?,
        val doc: String? = null,
        override val region: SourceCodeRegion = SourceCodeRegion.ofUnknown(),
        override val a: A
    ) : DirStmt<A>() {
        /**
         * Dispatches to visitParam; the visitor's result type R passes through unchanged because
         * the visitor is declared `out R`.
         */
        override fun <R> acceptVisitor(visitor: DirStmtVisitor<A, out R>): R = visitor.visitParam(this)
    }

    /**
     * Name-binding expression declaration, aka "a variable" declaration,
     * that defines the name of a symbol.
     *
     * The kind of declaration is given by its [role].
     */
    data class Decl<A>(
        /**
         * Role of this declaration.
         */
        val role: DeclRole,
        /**
         * Genuine symbol.
         */
        val symbol: Symbol,

        /**
         * Genuine type of variable if known.
         */
        val type: DirType<A>? = null,
        /**
         * If not null its value assigned to this variable.
         */
        val initExpr: DirExpr<A>? = null,
        /**
         * Optional default value.
         */
        val defaultExpr: DirExpr<A>? = null,

        val doc: String? = null,

        override val region: SourceCodeRegion = SourceCodeRegion.ofUnknown(),
        override val a: A
    ) : DirStmt<A>() {
        /**
         * Dispatches to visitDecl; both initExpr and defaultExpr are left for the visitor to
         * handle, and either may be null.
         */
        override fun <R> acceptVisitor(visitor: DirStmtVisitor<A, out R>): R = visitor.visitDecl(this)
    }

    /**
     * Assignment statement.
     */
    data class Assign<A>(
        val symbol: Symbol,
        val expr: DirExpr<A>,
        override val region: SourceCodeRegion = SourceCodeRegion.ofUnknown(),
        override val a: A
    ) : DirStmt<A>() {
        /**
         * Dispatches to visitAssign; the target is given only by symbol, with no type, so the
         * visitor has to resolve it.
         */
        override fun <R> acceptVisitor(visitor: DirStmtVisitor<A, out R>): R = visitor.visitAssign(this)
    }

    /**
     *  Conditional statement.
     */
    data class If<A>(
        val condi: DirExpr<A>,
        val trueBlock: List<DirStmt<A>>,
        val falseBlock: List<DirStmt<A>>,
        override val region: SourceCodeRegion = SourceCodeRegion.ofUnknown(),
        override val a: A
    ) : DirStmt<A>() {
        /**
         * Only the If node itself is dispatched; the visitor must walk trueBlock and falseBlock,
         * either of which may be empty.
         */
        override fun <R> acceptVisitor(visitor: DirStmtVisitor<A, out R>): R = visitor.visitIf(this)
    }

    /**
     * The source code region where this statement is declared.
     */
    abstract val region: SourceCodeRegion

    /**
     * Additional data, attached to this element.
     * It can bear any additional information.
     */
    abstract val a: A


    /**
     * Double dispatch: each subclass routes to its own visitor method, so a new DirStmt subclass
     * must add a matching visitXxx to DirStmtVisitor. The sealed class keeps every subclass in
     * this file.
     */
    abstract fun <R> acceptVisitor(visitor: DirStmtVisitor<A, out R>): R
}
