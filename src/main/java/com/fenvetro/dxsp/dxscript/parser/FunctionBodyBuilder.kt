/*
 * Converts parsed DxScript statement trees into lists of DirStmt nodes, with expressions and types
 * delegated to ExprBuilder and TypeBuilder, which share one annotation provider. The FileBuilder
 * checks each simple statement's terminator and supplies doc strings. Blocks and statement
 * sequences flatten their children's lists in source order. Unnamed directives are numbered from a
 * counter map held by the instance, so their generated names depend on visit order and keep
 * counting across calls.
 */
package com.fenvetro.dxsp.dxscript.parser

import com.fenvetro.dxsp.DirectiveOptions
import com.fenvetro.dxsp.Symbol
import com.fenvetro.dxsp.dxscript.isDefaultOut
import com.fenvetro.dxsp.dxscript.dir.DeclRole
import com.fenvetro.dxsp.dxscript.dir.DirFactory
import com.fenvetro.dxsp.dxscript.dir.DirStmt
import com.fenvetro.dxsp.gen.DxScriptParser
import com.fenvetro.dxsp.scriptException

/**
 * Builds statements, including complex expression trees when necessary.
 *
 * `fun visitXXX` methods of this class should be considered entry points.
 *
 * It happens that each statement yields a list of statements. This list is never empty.
 */
internal class FunctionBodyBuilder<A>(
    sourceCodeId: String,
    private val fileVisitor: FileBuilder<A>,
    private val annotationProvider: () -> A,
    directiveOptions: DirectiveOptions,
) : AbstractBuilder<List<DirStmt<A>>>(sourceCodeId),
    DirFactory<A> {

    private val namedOutDirectives = directiveOptions.namedOutDirectives
    private val namedAttrDirectives = directiveOptions.namedAttrDirectives
    /**
     * Only names in outDirectives get a counter, each starting at 0, so the first two uses of a
     * directive x produce outputs named _x_0 and _x_1.
     */
    private val nextOutDirectiveIds: MutableMap<String, Int> =
        directiveOptions.outDirectives.associateWithTo(HashMap()) { 0 }

    /**
     * Each kind corresponds to one definition keyword token; IN produces a parameter statement and
     * the others produce declarations.
     */
    enum class DefStmtKind {
        IN, DEF, OUT, SET,
    }

    override fun createDefaultAnnotation(): A = annotationProvider()

    private val exprVisitor = ExprBuilder(sourceCodeId, annotationProvider)
    private val typeVisitor = TypeBuilder(exprVisitor, annotationProvider)

    private fun buildExpr(exprCtx: DxScriptParser.ExprContext) =
        exprVisitor.visit(exprCtx)

    private fun buildType(typeCtx: DxScriptParser.TypeContext) =
        typeVisitor.visit(typeCtx)

    override fun visitStmtDefine(ctx: DxScriptParser.StmtDefineContext): List<DirStmt<A>> {
        // The terminator check runs on the statement's last token before anything is built, so a
        // badly terminated statement fails even if its contents are valid.
        fileVisitor.ensureSemiOrNewline(ctx.stop.tokenIndex)

        val doc = fileVisitor.parseDocStringOrNull(ctx.start)
        val kind = extractStmtDefKind(ctx.kind.type)
        // An explicit name must not be the reserved default-output name. An unnamed definition is
        // accepted only for output, which then gets the symbol "out" placed at the keyword's
        // region.
        val name = if (ctx.valName != null) {
            if (ctx.valName.text.isDefaultOut) throw scriptException("name is reserved as a keyword", ctx.region)
            Symbol(ctx.valName.text, ctx.valName.region)
        } else {
            if (kind != DefStmtKind.OUT) throw scriptException("only output may not have a name", ctx.region)
            Symbol("out", ctx.kind.region)
        }

        val type = ctx.valType?.let {
            val type = buildType(it)
            // The const marker only has an effect when a type is written; it wraps the built type,
            // keeping the type's region.
            if (ctx.isConst != null) constType(type, type.region) else type
        }
        val init = ctx.`val`?.let { buildExpr(it) }
        val dflt = ctx.`dflt`?.let { buildExpr(it) }
        // Inputs reject a default clause and need an initial value, a type, or both; the raw
        // source text of the initial value is passed along with the built expression.
        if (kind == DefStmtKind.IN) {
            if (dflt != null) throw scriptException("inputs must not have default clause", ctx.`dflt`!!.region)
            if (init == null && type == null)
                throw scriptException("inputs must either have default value or specify a type", name.region)
            return listOf(paramStmt(name, type, init, ctx.`val`?.text, doc, ctx.region))
        }

        val isDefaultOut = kind == DefStmtKind.OUT && name.name.isDefaultOut
        // A default output must have an in-place initializer; other outputs may omit it.
        if (isDefaultOut && init == null)
            throw scriptException("default output must be initialized in-place", ctx.region)
        // IN has already returned above, so this branch is unreachable for valid kinds.
        val declRole = when (kind) {
            DefStmtKind.DEF -> DeclRole.LOCAL
            DefStmtKind.OUT -> if (isDefaultOut) DeclRole.DEFAULT_OUTPUT else DeclRole.OUTPUT
            DefStmtKind.SET -> DeclRole.ATTRIBUTE
            else -> error("unexpected kind $kind")
        }
        return listOf(declStmt(declRole, name, type, init, dflt, doc, ctx.region))
    }

    override fun visitStmtAssign(ctx: DxScriptParser.StmtAssignContext): List<DirStmt<A>> {
        fileVisitor.ensureSemiOrNewline(ctx.stop.tokenIndex)

        val name = Symbol(ctx.valName.text, ctx.valName.region)
        val expr = buildExpr(ctx.expr())
        return listOf(assignStmt(name, expr, ctx.region))
    }

    override fun visitStmtIf(ctx: DxScriptParser.StmtIfContext): List<DirStmt<A>> {
        return visit(ctx.ifStmt())
    }

    override fun visitIfElseStmt(ctx: DxScriptParser.IfElseStmtContext): List<DirStmt<A>> {
        val expr = buildExpr(ctx.cond)
        // Both branches are built before the if statement is created; a missing else branch
        // yields an empty list, like an empty block.
        val trueStmts = visit(ctx.trueBlock)!!
        val falseStmts = ctx.falseBlock?.let { visit(it) } ?: emptyList()
        return listOf(ifStmt(expr, trueStmts, falseStmts, ctx.region))
    }

    override fun visitIfElseIfStmt(ctx: DxScriptParser.IfElseIfStmtContext): List<DirStmt<A>> {
        val expr = buildExpr(ctx.cond)
        val trueStmts = visit(ctx.trueBlock)!!
        // An else-if chain is built recursively: the nested if statement is visited and its
        // single-element list becomes the false branch.
        val falseStmts = visit(ctx.otherIf)!!
        return listOf(ifStmt(expr, trueStmts, falseStmts, ctx.region))
    }

    override fun visitStmtDirective(ctx: DxScriptParser.StmtDirectiveContext): List<DirStmt<A>> {
        fileVisitor.ensureSemiOrNewline(ctx.stop.tokenIndex)

        val name = Symbol(ctx.directive.text, ctx.directive.region)
        val expr = buildExpr(ctx.`val`)
        // A null id means the directive name is unknown, which raises a script error. Only known
        // names advance their counter, so a failed lookup does not consume a number.
        return listOf(getNextOutDirectiveId(name.name)?.let { id ->
            declStmt(DeclRole.OUTPUT, Symbol("_${name.name}_$id", name.region), initExpr = expr, region = ctx.region)
        } ?: throw scriptException("unknown directive: ${name.name}", name.region))
    }

    override fun visitStmtNamedDirective(ctx: DxScriptParser.StmtNamedDirectiveContext): List<DirStmt<A>> {
        fileVisitor.ensureSemiOrNewline(ctx.stop.tokenIndex)

        val directive = Symbol(ctx.directive.text, ctx.directive.region)
        val name = Symbol(ctx.valName.text, ctx.valName.region)
        val expr = buildExpr(ctx.`val`)
        // A name found in both sets is treated as an output. The generated symbol combines the
        // directive and the value name, for example _d_n, and takes the value name's region.
        val isOutDir = directive.name in namedOutDirectives
        if (isOutDir || directive.name in namedAttrDirectives) {
            return listOf(declStmt(
                if (isOutDir) DeclRole.OUTPUT else DeclRole.ATTRIBUTE,
                symbol = Symbol("_${directive.name}_${name.name}", name.region),
                initExpr = expr,
                region = ctx.region
            ))
        } else {
            throw scriptException("unknown named directive: ${directive.name}", directive.region)
        }
    }

    override fun visitBlock(ctx: DxScriptParser.BlockContext): List<DirStmt<A>> {
        // A block without statements yields an empty list; each statement's list is concatenated
        // in order.
        return ctx.stmts()?.stmtList?.flatMap { visit(it) } ?: emptyList()
    }

    fun visitManyStatements(stmtContexts: Iterable<DxScriptParser.StmtContext>): List<DirStmt<A>> =
        stmtContexts.flatMap { visit(it) }

    /**
     * Returns the current counter and then stores it plus one; an unknown name returns null and
     * leaves the map unchanged.
     */
    private fun getNextOutDirectiveId(directiveName: String): Int? =
        nextOutDirectiveIds[directiveName]?.also { nextOutDirectiveIds[directiveName] = it + 1 }

    // Maps the lexer token type of the definition keyword to its statement kind.
    private fun extractStmtDefKind(tokenType: Int): DefStmtKind =
        when (tokenType) {
            // Any other token type is treated as an internal error.
            DxScriptParser.IN -> DefStmtKind.IN
            DxScriptParser.DEF -> DefStmtKind.DEF
            DxScriptParser.OUT -> DefStmtKind.OUT
            DxScriptParser.SET -> DefStmtKind.SET
            else -> error("unknown stmt def kind: $tokenType")
        }
}
