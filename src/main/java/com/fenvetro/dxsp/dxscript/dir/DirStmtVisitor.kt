package com.fenvetro.dxsp.dxscript.dir

/**
 * The DirStmt visitor
 *
 */
interface DirStmtVisitor<A, R> {
    /**
     * Visits DirStmt.Param
     */
    fun visitParam(stmt: DirStmt.Param<A>): R

    /**
     * Visits DirStmt.Decl
     */
    fun visitDecl(stmt: DirStmt.Decl<A>): R

    /**
     * Visits DirStmt.Assign
     */
    fun visitAssign(stmt: DirStmt.Assign<A>): R

    /**
     * Visits DirStmt.If
     */
    fun visitIf(stmt: DirStmt.If<A>): R

    /**
     * Visits DirStmt
     */
    fun visitStmt(stmt: DirStmt<A>): R = stmt.acceptVisitor(this)
}
