/*
 * Declares one handler per DirType variant, and visitType routes any node to the right handler
 * through the node's acceptVisitor.
 */
package com.fenvetro.dxsp.dxscript.dir

/**
 * Visitor for data type expressions.
 */
interface DirTypeVisitor<A, out R> {
    fun visitConst(typeExpr: DirType.Const<A>): R
    fun visitNamed(typeExpr: DirType.Named<A>): R
    fun visitRec(typeExpr: DirType.Rec<A>): R
    fun visitFun(typeExpr: DirType.Fun<A>): R

    fun visitType(typeExpr: DirType<A>): R =
        typeExpr.acceptVisitor(this)
}
