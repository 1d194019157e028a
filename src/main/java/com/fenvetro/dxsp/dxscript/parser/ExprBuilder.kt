/*
 * Turns an ANTLR parse tree of DxScript expressions into DirExpr nodes, visiting each rule context
 * and building nodes through the DirFactory methods this class implements. Operators get no node
 * kinds of their own: unary, arithmetic, comparison and equality operators become call expressions
 * on named symbols, and AND/OR become if-expressions. Each visitor first visits its child contexts
 * recursively, then wraps the results with the current context's region, so every node carries its
 * own source span. Argument lists for call, spec and dot expressions all go through the
 * companion's buildArgs helper.
 */
package com.fenvetro.dxsp.dxscript.parser

import com.fenvetro.dxsp.Symbol
import com.fenvetro.dxsp.dxscript.dir.DirExpr
import com.fenvetro.dxsp.dxscript.dir.DirFactory
import com.fenvetro.dxsp.gen.DxScriptParser
import com.fenvetro.dxsp.scriptException
import com.fenvetro.dxsp.source.SourceCodeRegion
import org.antlr.v4.runtime.ParserRuleContext
import org.antlr.v4.runtime.Token
import org.apache.commons.text.StringEscapeUtils

/**
 * The annotationProvider lambda is invoked on every createDefaultAnnotation call; its result is
 * not cached here.
 */
class ExprBuilder<A>(
    sourceCodeId: String,
    private val annotationProvider: () -> A,
) : AbstractBuilder<DirExpr<A>>(sourceCodeId), DirFactory<A> {
    override fun createDefaultAnnotation(): A = annotationProvider()

    override fun visitExprPrim(ctx: DxScriptParser.ExprPrimContext): DirExpr<A> =
        visit(ctx.primary())

    /*
        exprUnaryOp
            : op=(ADD | SUB) primary
            | op=NOT primary;
     */
    override fun visitExprUnaryOp(ctx: DxScriptParser.ExprUnaryOpContext): DirExpr<A> =
        with(ctx) {
            val exprRegion = region
            val expr = visit(primary())
            // Unary operators map to calls with a single argument, so "-x" becomes a call to
            // unaryMinus with x as its only argument.
            when (op.type) {
                DxScriptParser.ADD -> visitCall(exprRegion, Symbol("unaryPlus", exprRegion), expr)
                DxScriptParser.SUB -> visitCall(exprRegion, Symbol("unaryMinus", exprRegion), expr)
                DxScriptParser.NOT -> visitCall(exprRegion, Symbol("not", exprRegion), expr)
                else -> throw scriptException("unknown unary operation ${op.text}", exprRegion)
            }
        }

    //    exprOpMulti     : expr op=(MUL | DIV | MOD) expr;
    override fun visitExprOpMulti(ctx: DxScriptParser.ExprOpMultiContext): DirExpr<A> =
        visitBinary(ctx, ctx.op, ctx.l, ctx.r)

    /*
        exprOpAddi      : expr op=(ADD | SUB) expr;
     */
    override fun visitExprOpAddi(ctx: DxScriptParser.ExprOpAddiContext): DirExpr<A> =
        visitBinary(ctx, ctx.op, ctx.l, ctx.r)

    /*
        exprOpRel       : expr op=(LT|GT|LE|GE) expr;
     */
    override fun visitExprOpRel(ctx: DxScriptParser.ExprOpRelContext): DirExpr<A> =
        visitBinary(ctx, ctx.op, ctx.l, ctx.r)

    //     exprOpEq        : expr op=(EQ | NQ) expr;
    override fun visitExprOpEq(ctx: DxScriptParser.ExprOpEqContext): DirExpr<A> =
        visitBinary(ctx, ctx.op, ctx.l, ctx.r)

    /**
     * Shared by the four binary rules; the left operand is visited before the right, and "a - b"
     * becomes minus(a, b).
     */
    private fun visitBinary(ctx: ParserRuleContext, opToken: Token, left: DxScriptParser.ExprContext, right: DxScriptParser.ExprContext): DirExpr<A> {
        val exprRegion = ctx.region
        val l = visit(left)
        val r = visit(right)
        return when (opToken.type) {
            DxScriptParser.SUB -> visitCall(exprRegion, Symbol("minus", exprRegion), l, r)
            DxScriptParser.ADD -> visitCall(exprRegion, Symbol("plus", exprRegion), l, r)
            DxScriptParser.MUL -> visitCall(exprRegion, Symbol("times", exprRegion), l, r)
            DxScriptParser.DIV -> visitCall(exprRegion, Symbol("div", exprRegion), l, r)
            DxScriptParser.MOD -> visitCall(exprRegion, Symbol("mod", exprRegion), l, r)
            DxScriptParser.EQ -> visitCall(exprRegion, Symbol("equals", exprRegion), l, r)
            // NQ has no symbol of its own: "a != b" is built as not(equals(a, b)), and both calls
            // share the operator's region.
            DxScriptParser.NQ -> visitCall(exprRegion, Symbol("not", exprRegion), visitCall(exprRegion, Symbol("equals", exprRegion), l, r))
            DxScriptParser.LT -> visitCall(exprRegion, Symbol("lessThan", exprRegion), l, r)
            DxScriptParser.GT -> visitCall(exprRegion, Symbol("greaterThan", exprRegion), l, r)
            // LE and GE are expressed as negated comparisons, so "a <= b" becomes
            // notGreaterThan(a, b).
            DxScriptParser.LE -> visitCall(exprRegion, Symbol("notGreaterThan", exprRegion), l, r)
            DxScriptParser.GE -> visitCall(exprRegion, Symbol("notLessThan", exprRegion), l, r)
            else -> throw scriptException("unknown binary operation ${opToken.text}", exprRegion)
        }
    }

    /**
     * Each operand becomes an unnamed arg that keeps the operand's own region, while the args list
     * and the call take the whole expression's region.
     */
    private fun visitCall(
        region: SourceCodeRegion,
        symbol: Symbol,
        vararg exprs: DirExpr<A>,
    ): DirExpr<A> =
        exprs.map { arg(expr = it, region = it.region) }.let { args(it, region) }.let { callExpr(symbol, it, region) }


    // exprOpAnd       : l=expr AND r=expr;
    override fun visitExprOpAnd(ctx: DxScriptParser.ExprOpAndContext): DirExpr<A> =
        ifExpr(visit(ctx.l), visit(ctx.r), boolExpr(false, ctx.region), ctx.region)

    //    exprOpOr        : l=expr OR r=expr;
    override fun visitExprOpOr(ctx: DxScriptParser.ExprOpOrContext): DirExpr<A> =
        ifExpr(visit(ctx.l), boolExpr(true, ctx.region), visit(ctx.r), ctx.region)

    /**
     * ifExpr takes condition, then-branch and else-branch in that order; the AND and OR visitors
     * above use the same order, so "a and b" is if a then b else false.
     */
    override fun visitIfExpr(ctx: DxScriptParser.IfExprContext): DirExpr<A> =
        ifExpr(visit(ctx.c), visit(ctx.t), visit(ctx.f), ctx.region)

    override fun visitExprFile(ctx: DxScriptParser.ExprFileContext): DirExpr<A> =
        visit(ctx.expr())

    override fun visitExprParen(ctx: DxScriptParser.ExprParenContext): DirExpr<A> =
        visit(ctx.expr())

    //   | OUT                                             # exprOut
    override fun visitExprOut(ctx: DxScriptParser.ExprOutContext): DirExpr.Call<A> =
        callExpr(Symbol("out", ctx.region), region = ctx.region)

    // FALSE | TRUE           # bool
    override fun visitBool(ctx: DxScriptParser.BoolContext): DirExpr.Bool<A> =
        boolExpr(ctx.TRUE() != null, ctx.region)

    // underscores are digit separators and are dropped before parsing
    override fun visitNum(ctx: DxScriptParser.NumContext): DirExpr.Num<A> {
        val str = ctx.text.filterNot { it == '_' }
        return numExpr(str.toDouble(), ctx.region)
    }

    override fun visitStr(ctx: DxScriptParser.StrContext): DirExpr<A> {
        val text = ctx.text
        // The first and last characters (the quotes) are cut off before Java-style escapes are
        // resolved, so a literal holding backslash-n yields a real newline; this needs the token
        // text to be at least two characters long.
        val unEscapedText = StringEscapeUtils.unescapeJava(text.substring(1, text.length - 1))
        return strExpr(unEscapedText, ctx.region)
    }

    override fun visitExprSpec(ctx: DxScriptParser.ExprSpecContext): DirExpr<A> {
        val sym = ctx.name().symbol
        // args stays null when no parentheses follow the name, which differs from "()", which
        // gives an empty Args.
        val args = ctx.args()?.let { buildArgs(it) }
        return specExpr(sym, args, ctx.region)
    }

    override fun visitExprCall(ctx: DxScriptParser.ExprCallContext): DirExpr<A> {
        val sym = ctx.name().symbol
        val args = ctx.args()?.let { buildArgs(it) }
        return callExpr(sym, args, ctx.region)
    }

    //   | primary DOT name args?                         # exprDot
    override fun visitExprDot(ctx: DxScriptParser.ExprDotContext): DirExpr<A> {
        // The receiver expression is built before the member name and arguments.
        val left = visit(ctx.primary())
        val name = ctx.name().symbol
        val args = ctx.args()?.let { buildArgs(it) }
        return dotExpr(left, name, args, ctx.region)
    }

    override fun visitExprShift(ctx: DxScriptParser.ExprShiftContext): DirExpr<A> =
        with(ctx) {
            val region = region
            val symbol = Symbol("shift", ctx.region)
            val first = visit(primary())
            // shift is the labelled sub-context, so the pair becomes the call shift(first,
            // second).
            val second = visit(shift)
            visitCall(region, symbol, first, second)
        }

    //  | LS (items+=expr (COMMA items+=expr)*)? RS       # exprArr
    override fun visitExprArr(ctx: DxScriptParser.ExprArrContext): DirExpr<A> {
        // Empty brackets give an empty items list and so an empty array node.
        val items = ctx.items.map { visit(it) }
        return arrExpr(items, ctx.region)
    }

    /**
     * buildArgs is an extension on ExprBuilder, so visit, arg and args resolve against the
     * receiver builder.
     */
    companion object {
        //    args            : LP (COMMA? argList+=arg)* RP;
        internal fun <A> ExprBuilder<A>.buildArgs(args: DxScriptParser.ArgsContext): DirExpr.Args<A> =
            args.argList.map {
                // argName is optional: a null name marks a positional argument, while a present
                // one gives a named argument.
                val name = it.argName?.symbol
                val argExpr = visit(it.argVal)
                arg(argExpr, name, it.region)
            }.let { this.args(it, args.region) }
    }
}
