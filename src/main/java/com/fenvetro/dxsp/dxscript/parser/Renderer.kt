/*
 * Turns the resolved statement and expression tree back into script source text. Statements render
 * recursively with a text prefix that grows by four spaces for each nested if block. Expressions
 * render recursively, using the resolved call data on each node to index arguments by position and
 * to replace already resolved names with their values. Operator calls become prefix or infix text,
 * and each nested operand goes through a regex check that may wrap it in parentheses.
 */
package com.fenvetro.dxsp.dxscript.parser

import com.fenvetro.dxsp.Symbol
import com.fenvetro.dxsp.dxscript.dir.DeclRole
import com.fenvetro.dxsp.dxscript.dir.DirContext
import com.fenvetro.dxsp.dxscript.dir.DirExpr
import com.fenvetro.dxsp.dxscript.dir.DirStmt
import com.fenvetro.dxsp.dxscript.verify.ResolvedValue
import com.fenvetro.dxsp.dxscript.verify.resolvedFunCall
import com.fenvetro.dxsp.dxscript.verify.resolvedValueOrNull
import com.fenvetro.dxsp.dxscript.verify.type

@OptIn(DxsInternalApi::class)
internal object Renderer {
	/**
	 * Operator function names; a Dot whose left side is a call to one of these renders as the left
	 * side alone, dropping the member name.
	 */
	private val ops = setOf("unaryPlus", "unaryMinus", "not", "times", "div", "mod",
		"plus", "lessThan", "greaterThan", "notGreaterThan", "notLessThan",
		"equals", "shift")

	fun render(stmt: DirStmt<DirContext>, prefix: String = ""): String {
		return when (stmt) {
			is DirStmt.Param -> buildString {
				append("in ")
				append(stmt.symbol.name)
				append(": ")
				// The declared type comes from verification data attached to the node, not from
				// the source text.
				append(stmt.a.type.valueType.typeName)
				val initExpr = stmt.exprText
				if (initExpr != null) {
					append(" = ")
					append(initExpr)
				}
			}
			is DirStmt.Decl -> prefix + renderDefineLike(stmt.role, stmt.symbol, stmt.initExpr, stmt.defaultExpr)
			is DirStmt.Assign -> prefix + stmt.symbol.name + " = " + stmt.expr.getRendered()
			is DirStmt.If -> with(prefix + "    ") {
				val onTrue: List<String> = stmt.trueBlock.map { render(it, this) + '\n' }
				val onFalse: List<String> = stmt.falseBlock.map { render(it, this) + '\n' }

				// The else part is always written, so an empty false block still renders as "}
				// else {" followed by the closing brace line.
				prefix + "if (" + render(stmt.condi) + ") {" + '\n' +
					onTrue.joinToString("") + prefix + "} else {" + '\n' +
					onFalse.joinToString("") + prefix + "}"
			}
		}
	}

	private fun renderDefineLike(
		role: DeclRole,
		symbol: Symbol,
		initExpr: DirExpr<DirContext>?,
		defaultExpr: DirExpr<DirContext>?,
	): String {
		val head =
			when(role) {
				DeclRole.LOCAL -> "def"
				DeclRole.OUTPUT -> "out"
				// Both output roles share the "out" keyword; the default output differs only in
				// leaving out the symbol name.
				DeclRole.DEFAULT_OUTPUT -> "out"
				DeclRole.ATTRIBUTE -> "set"
			}
		return buildString {
			append(head)
			append(" ")
			if (role != DeclRole.DEFAULT_OUTPUT) {
				append(symbol.name)
			}

			if (initExpr != null) {
				append(" = ")
				append(initExpr.getRendered())
			}

			if (defaultExpr != null) {
				append(" default ")
				append(defaultExpr.getRendered())
			}
		}
	}

	fun render(expr: DirExpr<DirContext>): String {
		return when (expr) {
			is DirExpr.Bool -> expr.value.toString()
			is DirExpr.Num -> expr.value.toString().replace("\\.0+$".toRegex(), "")
			is DirExpr.Str -> '"' + expr.value + '"'
			is DirExpr.Spec -> {
				// indexArgs may return null, in which case renderArgs emits nothing and only
				// "&name" is written.
				val args = expr.a.resolvedFunCall.indexArgs(expr.args)
				'&' + expr.symbol.name + renderArgs(args)
			}
			is DirExpr.Call<DirContext> -> renderCall(expr)
			is DirExpr.Dot -> {
				if (expr.left is DirExpr.Call<DirContext> && expr.left.symbol.name in ops) {
					expr.left.getRendered()
				} else {
					expr.left.getRendered() + "." + expr.symbol.name
				}
			}
			is DirExpr.If -> "if (" + render(expr.condi) + ") " + render(expr.left) + " else " + render(expr.right)
			is DirExpr.Arr -> expr.items.joinToString(", ", "[", "]") { render(it) }
		}
	}

	private fun renderArgs(args: Map<Int, DirExpr.Arg<DirContext>>?): String {
		if (args == null) {
			return ""
		}
		// Each entry renders as "index=expr", so {0: a, 1: b} becomes "(0=a, 1=b)", and an empty
		// map yields an empty string with no parentheses.
		return buildString {
			if (args.isNotEmpty()) {
				append("(")
			}
			var needsSeparator = false
			args.forEach { (i, a) ->
				if (needsSeparator) {
					append(", ")
				}
				append(i)
				append("=")
				append(render(a.expr))
				needsSeparator = true
			}
			if (args.isNotEmpty()) {
				append(")")
			}
		}
	}

	private fun renderCall(expr: DirExpr.Call<DirContext>): String {
		// A call that resolves to a value renders as that value or name; the return inside let
		// exits renderCall, so the argument path below runs only when nothing was resolved.
		expr.a.resolvedValueOrNull
			?.let { value ->
				return when (value) {
					is ResolvedValue.Enum -> value.value.toString()
					is ResolvedValue.Local -> value.ini.def.defSymbol.name
					is ResolvedValue.Const -> value.value.value.toString()
					is ResolvedValue.Type -> value.valueType.typeName
					is ResolvedValue.Module -> value.moduleName
				}
			}

		val args = expr.a.resolvedFunCall.indexArgs(expr.args)
		return renderFunctionCall(expr.symbol, args)
	}

	/**
	 * Known operator names become prefix or infix symbols, with shift written as indexing, "a[b]";
	 * any other name renders as a plain call with indexed arguments.
	 */
	private fun renderFunctionCall(symbol: Symbol, args: Map<Int, DirExpr.Arg<DirContext>>?) = when (symbol.name) {
		"notGreaterThan" -> args.renderBinary("<=")
		"notLessThan" -> args.renderBinary(">=")
		"equals" -> args.renderBinary("==")
		"div" -> args.renderBinary("/")
		"mod" -> args.renderBinary("%")
		"not" -> args.renderUnary("!")
		"plus" -> args.renderBinary("+")
		"shift" -> args.renderShiftOp()
		"times" -> args.renderBinary("*")
		"unaryMinus" -> args.renderUnary("-")
		"greaterThan" -> args.renderBinary(">")
		"unaryPlus" -> args.renderUnary("+")
		"lessThan" -> args.renderBinary("<")
		else -> symbol.name + renderArgs(args)
	}

	/**
	 * requireNotNull throws if no argument map was produced, and a missing index 0 reaches the !!
	 * in getRendered.
	 */
	private fun Map<Int, DirExpr.Arg<DirContext>>?.renderUnary(op: String): String {
		val args = requireNotNull(this)
		return op + args[0]?.expr.getRendered()
	}

	private fun Map<Int, DirExpr.Arg<DirContext>>?.renderBinary(op: String): String {
		val args = requireNotNull(this)
		return args[0]?.expr.getRendered() + op + args[1]?.expr.getRendered()
	}

	private fun Map<Int, DirExpr.Arg<DirContext>>?.renderShiftOp(): String {
		val args = requireNotNull(this)
		return args[0]?.expr.getRendered() + "[" + args[1]?.expr.getRendered() + "]"
	}

	/**
	 * Every operand and right-hand side passes through here, so nested operator text gets
	 * parentheses, e.g. "a+b" becomes "(a+b)".
	 */
	private fun DirExpr<DirContext>?.getRendered(): String {
		return render(this!!).smartParenWrap()
	}

	private fun String.smartParenWrap(): String =
		if (shouldWrapParen()) {
			"($this)"
		} else {
			this
		}

	private val IF_REGEX = "if\\W+.*\\Welse".toRegex()
	/**
	 * The leading ".+" needs at least one character before the operator, so a unary "-x" does not
	 * match, but a string literal such as "a+b" in quotes does.
	 */
	private val OP_REGEX = "^.+([+\\-*/%<>]|==|<=|>=|!=)".toRegex()

	// Operator and if-else expressions need parentheses unless they already start with one
	private fun String.shouldWrapParen() =
		(IF_REGEX in this || OP_REGEX in this) && !startsWith('(')
}
