package com.fenvetro.dxsp.gen;

import org.antlr.v4.runtime.tree.ParseTreeVisitor;

/**
 * This interface defines a complete generic visitor for a parse tree produced
 * by {@link DxScriptParser}.
 *
 * @param <T> The return type of the visit operation. Use {@link Void} for
 * operations with no return type.
 */
public interface DxScriptParserVisitor<T> extends ParseTreeVisitor<T> {
	/**
	 * Visit a parse tree produced by {@link DxScriptParser#scriptFile}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitScriptFile(DxScriptParser.ScriptFileContext ctx);
	/**
	 * Visit a parse tree produced by {@link DxScriptParser#exprFile}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitExprFile(DxScriptParser.ExprFileContext ctx);
	/**
	 * Visit a parse tree produced by {@link DxScriptParser#module}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitModule(DxScriptParser.ModuleContext ctx);
	/**
	 * Visit a parse tree produced by {@link DxScriptParser#importing}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitImporting(DxScriptParser.ImportingContext ctx);
	/**
	 * Visit a parse tree produced by {@link DxScriptParser#fun}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitFun(DxScriptParser.FunContext ctx);
	/**
	 * Visit a parse tree produced by the {@code stmtDefine}
	 * labeled alternative.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitStmtDefine(DxScriptParser.StmtDefineContext ctx);
	/**
	 * Visit a parse tree produced by the {@code stmtIf}
	 * labeled alternative.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitStmtIf(DxScriptParser.StmtIfContext ctx);
	/**
	 * Visit a parse tree produced by the {@code stmtAssign}
	 * labeled alternative.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitStmtAssign(DxScriptParser.StmtAssignContext ctx);
	/**
	 * Visit a parse tree produced by the {@code stmtDirective}
	 * labeled alternative.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitStmtDirective(DxScriptParser.StmtDirectiveContext ctx);
	/**
	 * Visit a parse tree produced by the {@code stmtNamedDirective}
	 * labeled alternative.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitStmtNamedDirective(DxScriptParser.StmtNamedDirectiveContext ctx);
	/**
	 * Visit a parse tree produced by the {@code ifElseStmt}
	 * labeled alternative.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitIfElseStmt(DxScriptParser.IfElseStmtContext ctx);
	/**
	 * Visit a parse tree produced by the {@code ifElseIfStmt}
	 * labeled alternative.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitIfElseIfStmt(DxScriptParser.IfElseIfStmtContext ctx);
	/**
	 * Visit a parse tree produced by {@link DxScriptParser#block}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitBlock(DxScriptParser.BlockContext ctx);
	/**
	 * Visit a parse tree produced by {@link DxScriptParser#stmts}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitStmts(DxScriptParser.StmtsContext ctx);
	/**
	 * Visit a parse tree produced by the {@code typeNamed}
	 * labeled alternative.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitTypeNamed(DxScriptParser.TypeNamedContext ctx);
	/**
	 * Visit a parse tree produced by the {@code typeFunc}
	 * labeled alternative.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitTypeFunc(DxScriptParser.TypeFuncContext ctx);
	/**
	 * Visit a parse tree produced by the {@code recType}
	 * labeled alternative.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitRecType(DxScriptParser.RecTypeContext ctx);
	/**
	 * Visit a parse tree produced by {@link DxScriptParser#recField}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitRecField(DxScriptParser.RecFieldContext ctx);
	/**
	 * Visit a parse tree produced by the {@code exprUnaryOp}
	 * labeled alternative.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitExprUnaryOp(DxScriptParser.ExprUnaryOpContext ctx);
	/**
	 * Visit a parse tree produced by the {@code exprPrim}
	 * labeled alternative.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitExprPrim(DxScriptParser.ExprPrimContext ctx);
	/**
	 * Visit a parse tree produced by the {@code exprOpMulti}
	 * labeled alternative.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitExprOpMulti(DxScriptParser.ExprOpMultiContext ctx);
	/**
	 * Visit a parse tree produced by the {@code exprOpEq}
	 * labeled alternative.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitExprOpEq(DxScriptParser.ExprOpEqContext ctx);
	/**
	 * Visit a parse tree produced by the {@code exprIf}
	 * labeled alternative.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitExprIf(DxScriptParser.ExprIfContext ctx);
	/**
	 * Visit a parse tree produced by the {@code exprOpRel}
	 * labeled alternative.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitExprOpRel(DxScriptParser.ExprOpRelContext ctx);
	/**
	 * Visit a parse tree produced by the {@code exprOpOr}
	 * labeled alternative.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitExprOpOr(DxScriptParser.ExprOpOrContext ctx);
	/**
	 * Visit a parse tree produced by the {@code exprOpAddi}
	 * labeled alternative.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitExprOpAddi(DxScriptParser.ExprOpAddiContext ctx);
	/**
	 * Visit a parse tree produced by the {@code exprOpAnd}
	 * labeled alternative.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitExprOpAnd(DxScriptParser.ExprOpAndContext ctx);
	/**
	 * Visit a parse tree produced by {@link DxScriptParser#ifExpr}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitIfExpr(DxScriptParser.IfExprContext ctx);
	/**
	 * Visit a parse tree produced by the {@code exprLit}
	 * labeled alternative.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitExprLit(DxScriptParser.ExprLitContext ctx);
	/**
	 * Visit a parse tree produced by the {@code exprCall}
	 * labeled alternative.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitExprCall(DxScriptParser.ExprCallContext ctx);
	/**
	 * Visit a parse tree produced by the {@code exprParen}
	 * labeled alternative.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitExprParen(DxScriptParser.ExprParenContext ctx);
	/**
	 * Visit a parse tree produced by the {@code exprDot}
	 * labeled alternative.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitExprDot(DxScriptParser.ExprDotContext ctx);
	/**
	 * Visit a parse tree produced by the {@code exprSpec}
	 * labeled alternative.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitExprSpec(DxScriptParser.ExprSpecContext ctx);
	/**
	 * Visit a parse tree produced by the {@code exprOut}
	 * labeled alternative.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitExprOut(DxScriptParser.ExprOutContext ctx);
	/**
	 * Visit a parse tree produced by the {@code exprArr}
	 * labeled alternative.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitExprArr(DxScriptParser.ExprArrContext ctx);
	/**
	 * Visit a parse tree produced by the {@code exprShift}
	 * labeled alternative.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitExprShift(DxScriptParser.ExprShiftContext ctx);
	/**
	 * Visit a parse tree produced by {@link DxScriptParser#args}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitArgs(DxScriptParser.ArgsContext ctx);
	/**
	 * Visit a parse tree produced by {@link DxScriptParser#arg}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitArg(DxScriptParser.ArgContext ctx);
	/**
	 * Visit a parse tree produced by {@link DxScriptParser#name}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitName(DxScriptParser.NameContext ctx);
	/**
	 * Visit a parse tree produced by the {@code literBool}
	 * labeled alternative.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitLiterBool(DxScriptParser.LiterBoolContext ctx);
	/**
	 * Visit a parse tree produced by the {@code literNum}
	 * labeled alternative.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitLiterNum(DxScriptParser.LiterNumContext ctx);
	/**
	 * Visit a parse tree produced by the {@code literStr}
	 * labeled alternative.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitLiterStr(DxScriptParser.LiterStrContext ctx);
	/**
	 * Visit a parse tree produced by {@link DxScriptParser#bool}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitBool(DxScriptParser.BoolContext ctx);
	/**
	 * Visit a parse tree produced by {@link DxScriptParser#num}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitNum(DxScriptParser.NumContext ctx);
	/**
	 * Visit a parse tree produced by {@link DxScriptParser#str}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitStr(DxScriptParser.StrContext ctx);
}
