/*
 * Parses sources into DIR with `parseFile` and renders the DIR as compact strings through `e`,
 * `args`, `t` and `s`, so one assertion checks a whole statement tree. The tests cover imports,
 * module names, both doc comment forms, how operators become named calls and `If` nodes, `else if`
 * chains, and syntax errors with their regions. They also check that two statements on one line
 * need a separator.
 */
package com.fenvetro.dxsp.dxscript.parser

import com.fenvetro.dxsp.DirectiveOptions
import com.fenvetro.dxsp.DxsCompiler
import com.fenvetro.dxsp.ScriptError
import com.fenvetro.dxsp.ScriptException
import com.fenvetro.dxsp.dxscript.dir.DirExpr
import com.fenvetro.dxsp.dxscript.dir.DirFile
import com.fenvetro.dxsp.dxscript.dir.DirImport
import com.fenvetro.dxsp.dxscript.dir.DirStmt
import com.fenvetro.dxsp.dxscript.dir.DirType
import com.fenvetro.dxsp.source.SourceCodeRegion
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class ParserTest {
    /**
     * The source id is ema.dxs and the simple name is ema, which becomes the symbol of the main
     * function. The module name defaults to empty.
     */
    private fun parse(text: String, module: String = ""): DirFile<Unit> = parseFile(
        DxsCompiler.newSourceBuilder().setSourceCodeId("ema.dxs").setModuleName(module).setSimpleName("ema").setContent(text).build(),
        { }, DirectiveOptions()
    )

    /**
     * `single` also fails the test if the parse reports more than one error.
     */
    private fun parseError(text: String): ScriptError = assertThrows<ScriptException> { parse(text) }.errors.single()

    // Renders DIR compactly: calls as name(args), names as bare names, numbers without ".0".
    private fun e(x: DirExpr<*>?): String = when (x) {
        // An absent expression, such as a missing default, renders as "-".
        null -> "-"
        is DirExpr.Num -> x.value.toString().removeSuffix(".0")
        is DirExpr.Bool -> "${x.value}"
        is DirExpr.Str -> "\"${x.value}\""
        is DirExpr.Call -> x.symbol.name + args(x.args)
        is DirExpr.Spec -> "&" + x.symbol.name + args(x.args)
        is DirExpr.Dot -> e(x.left) + "." + x.symbol.name + args(x.args)
        is DirExpr.If -> "If(${e(x.condi)},${e(x.left)},${e(x.right)})"
        is DirExpr.Arr -> x.items.joinToString(",", "[", "]") { e(it) }
    }

    /**
     * Without arguments this renders as nothing, so a bare name shows without parentheses. A named
     * argument renders as name=expr.
     */
    private fun args(a: DirExpr.Args<*>?) =
        a?.args?.joinToString(",", "(", ")") { (it.paramSymbol?.let { s -> s.name + "=" } ?: "") + e(it.expr) } ?: ""

    /**
     * Any other type falls back to `toString`, so a parameter without a declared type shows as
     * "null".
     */
    private fun t(x: DirType<*>?): String = when (x) {
        is DirType.Const -> "const " + t(x.type)
        is DirType.Named -> x.symbol.name + args(x.args)
        else -> x.toString()
    }

    private fun s(x: DirStmt<*>): String = when (x) {
        is DirStmt.Param -> "in ${x.symbol.name}: ${t(x.type)} = ${e(x.paramDefault)} /${x.doc}/"
        is DirStmt.Decl -> "${x.role} ${x.symbol.name} = ${e(x.initExpr)} default ${e(x.defaultExpr)}"
        is DirStmt.Assign -> "${x.symbol.name} = ${e(x.expr)}"
        is DirStmt.If -> "if ${e(x.condi)} {${x.trueBlock.joinToString("; ") { s(it) }}} else {${x.falseBlock.joinToString("; ") { s(it) }}}"
    }

    @Test
    fun `a source is parsed into DIR`() {
        val file = parse("""
            module examples
            import std.*
            import math.sma

            /** Period of the
             * fast average. */
            in fast: const number = 12
            //* Period of the slow average.
            in slow = 26
            def f = sma(src, n = fast)
            def cross = diff > 0 && diff[1] <= 0 || !(diff != 0)
            def count = count[1] + (if (cross) 1 else 0) default 0
            out = -a + b * 2 % 3 >= 1 == false
            if (a > b) {
                m = 1
            } else if a < b {
                m = 2
            } else {
                m = 3
            }
            if (a) {
                m = 4
            }

            //* Doubles.
            fun twice {
                in x: number
                out = x * 2
            }
        """.trimIndent(), module = "examples")

        // `import std.*` keeps the module name "std", while an element import keeps its full name.
        assertEquals(listOf("std", "math.sma"), file.imports.map {
            when (it) { is DirImport.ModuleImport -> it.moduleName; is DirImport.ElementImport -> it.elementFullName }
        })
        assertEquals(DirImport.ElementImport::class, file.imports[1]::class)
        assertEquals("examples", file.main.moduleName)
        assertEquals("ema", file.main.symbol.name)
        assertEquals(listOf(
            "in fast: const number = 12 /Period of the\nfast average./",
            "in slow: null = 26 /Period of the slow average./",
            "LOCAL f = sma(src,n=fast) default -",
            "LOCAL cross = If(If(greaterThan(diff,0),notGreaterThan(shift(diff,1),0),false),true,not(not(equals(diff,0)))) default -",
            "LOCAL count = plus(shift(count,1),If(cross,1,0)) default 0",
            "DEFAULT_OUTPUT out = equals(notLessThan(plus(unaryMinus(a),mod(times(b,2),3)),1),false) default -",
            "if greaterThan(a,b) {m = 1} else {if lessThan(a,b) {m = 2} else {m = 3}}",
            "if a {m = 4} else {}",
        ), file.main.stmts.map { s(it) })
        // `exprText` keeps the default value as it was written in the source.
        assertEquals("12", (file.main.stmts[0] as DirStmt.Param).exprText)

        val twice = file.subs.single()
        assertEquals("twice" to "Doubles.", twice.symbol.name to twice.doc)
        assertEquals("examples", twice.moduleName)
        assertEquals(listOf("in x: number = - /null/", "DEFAULT_OUTPUT out = times(x,2) default -"), twice.stmts.map { s(it) })
    }

    @Test
    fun `a syntax error is a ScriptError at the offending token`() {
        val error = parseError("def a = 1\nout = 1 + * 2")
        assertEquals(SourceCodeRegion.withBounds("ema.dxs", 1, 10, 1, 10), error.region)
        assertEquals(true, error.message.startsWith("syntax error: ") && "'*'" in error.message, error.message)
    }

    @Test
    fun `two statements on one line need a semicolon`() {
        // The region points at `b`, at column 6.
        val error = parseError("a = 1 b = 2")
        assertEquals("use ';' to separate statements on the same line", error.message)
        assertEquals(SourceCodeRegion.withBounds("ema.dxs", 0, 6, 0, 6), error.region)
        // Either a semicolon or a line break separates the statements, including a line break that
        // follows a line comment.
        for (ok in listOf("a = 1; b = 2", "a = 1 // c\nb = 2")) {
            assertEquals(listOf("a = 1", "b = 2"), parse(ok).main.stmts.map { s(it) }, ok)
        }
    }
}
