/*
 * Defines a visitor with one method per DirExpr variant, each returning R for expressions
 * annotated with A.
 */
package com.fenvetro.dxsp.dxscript.dir

interface DirExprVisitor<A, R> {
    fun visitBool(expr: DirExpr.Bool<A>): R
    fun visitNum(expr: DirExpr.Num<A>): R
    fun visitStr(expr: DirExpr.Str<A>): R
    fun visitCall(expr: DirExpr.Call<A>): R
    fun visitSpec(expr: DirExpr.Spec<A>): R
    fun visitDot(expr: DirExpr.Dot<A>): R
    fun visitIf(expr: DirExpr.If<A>): R
    fun visitArr(expr: DirExpr.Arr<A>): R

    /**
     * Leaves the choice of visit method to the expression's acceptVisitor, so callers need not
     * switch on the variant.
     */
    fun visitExpr(expr: DirExpr<A>): R {
        return expr.acceptVisitor(this)
    }
}
