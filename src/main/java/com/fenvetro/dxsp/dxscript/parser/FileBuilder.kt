/*
 * Turns a parsed script file into a DirFile: top-level statements become a main function, each
 * declared function becomes a sub, and imports become DirImport entries. Every statement body gets
 * a fresh FunctionBodyBuilder that is handed this builder. The shared BufferedTokenStream is read
 * directly for off-channel tokens, both to check statement separators and to recover doc comments
 * before functions.
 */
package com.fenvetro.dxsp.dxscript.parser

import com.fenvetro.dxsp.DirectiveOptions
import com.fenvetro.dxsp.Symbol
import com.fenvetro.dxsp.dxscript.dir.DirFile
import com.fenvetro.dxsp.dxscript.dir.DirFun
import com.fenvetro.dxsp.dxscript.dir.DirImport
import com.fenvetro.dxsp.gen.DxScriptLexer
import com.fenvetro.dxsp.gen.DxScriptParser
import com.fenvetro.dxsp.joinToFullName
import com.fenvetro.dxsp.scriptException
import com.fenvetro.dxsp.source.SourceCode
import com.fenvetro.dxsp.source.SourceCodeRegion
import org.antlr.v4.runtime.BufferedTokenStream
import org.antlr.v4.runtime.Lexer
import org.antlr.v4.runtime.Token
import org.antlr.v4.runtime.Vocabulary

class FileBuilder<A>(
    private val src: SourceCode,
    private val tokenStream: BufferedTokenStream,
    private val annotationProvider: () -> A,
    private val directiveOptions: DirectiveOptions
) : AbstractBuilder<DirFile<A>>(src.sourceCodeId) {

    private fun createFunctionBodyBuilder() =
        FunctionBodyBuilder(src.sourceCodeId, this, annotationProvider, directiveOptions)

    override fun visitScriptFile(ctx: DxScriptParser.ScriptFileContext): DirFile<A> {
        val inCodeModuleName = ctx.module()?.moduleParts?.map { it.text }?.let(::joinToFullName)
        if (ctx.module() != null) {
            // The module clause must be followed by ';', '}', end of file or a newline, else a
            // script exception is raised.
            ensureSemiOrNewline(ctx.module()!!.stop.tokenIndex)
        }
        val imports = buildImports(ctx.imports)
        val mainSymbol = Symbol(src.simpleName, ctx.region)
        val mainBodyStmts = ctx.stmts()
            ?.stmtList
            ?.let { createFunctionBodyBuilder().visitManyStatements(it) }
            ?: listOf()
        val moduleName = chooseModuleName(inCodeModuleName, ctx.module()?.region ?: ctx.region)
        val main = DirFun(moduleName, mainSymbol, mainBodyStmts, null)
        val subs = ctx.funs.map { funCtx ->
            val funSymbol = funCtx.name().symbol
            DirFun(moduleName, funSymbol, createFunctionBodyBuilder().visitBlock(funCtx.block()), parseDocStringOrNull(funCtx.start))
        }
        // With no top-level statements but at least one function, the first function becomes main:
        // for simpleName "build" with functions build and helper, main is build and helper is the
        // only sub, while a first function named helper throws.
        return if (main.stmts.isEmpty() && subs.isNotEmpty()) {
            val actualMain = subs.first()
            val actualSubs = subs.drop(1)
            if (src.simpleName != actualMain.symbol.name) {
                throw scriptException("script name does not match source name: ${src.simpleName}", actualMain.region)
            }
            DirFile(imports, actualMain, actualSubs, src.region)
        } else {
            DirFile(imports, main, subs, src.region)
        }
    }

    /**
     * Uses the source's module name when the script declares none; a declared name must match it
     * exactly, and an empty source module name is reported as the root module.
     */
    private fun chooseModuleName(inCodeModuleName: String?, region: SourceCodeRegion): String {
        val srcModuleName = src.moduleName
        if (inCodeModuleName == null) {
            return srcModuleName
        }
        if (srcModuleName != inCodeModuleName) {
            val expected = if (srcModuleName.isEmpty()) "root module" else "'$srcModuleName'"
            throw scriptException("script module does not match source module: expected $expected, got '$inCodeModuleName'", region)
        }
        return inCodeModuleName
    }

    internal fun parseDocStringOrNull(firstToken: Token): String? {
        // Only DOC_COMMENTS-channel tokens between the previous default-channel token and the
        // function's first token count; the earliest is used, and a comment of any other type
        // gives null.
        val precedingDocTokens = tokenStream.getHiddenTokensToLeft(firstToken.tokenIndex, DxScriptLexer.DOC_COMMENTS) ?: return null
        val docComment = precedingDocTokens.firstOrNull() ?: return null
        return when (docComment.type) {
            DxScriptLexer.SL_COMMENT -> extractSingleLineDocString(docComment.text)
            DxScriptLexer.ML_COMMENT -> extractMultiLineDocString(docComment.text)
            else -> null
        }

    }

    private fun extractSingleLineDocString(text: String?): String? {
        if (text == null) {
            return null
        }
        if (text.startsWith(SINGLE_LINE_COMMENT_BEGIN)) {
            // The text after the start marker, trimmed, is a doc string only if it begins with
            // '*', which trimIgnoringPrefix then removes.
            val content = text.substring(SINGLE_LINE_COMMENT_BEGIN.length).trim()
            if (content.startsWith(DOC_STRING_PREFIX)) {
                return content.trimIgnoringPrefix(DOC_STRING_PREFIX)
            }
        }
        return null
    }

    private fun extractMultiLineDocString(text: String?): String? {
        if (text == null) {
            return null
        }
        if (text.startsWith(MULTI_LINE_COMMENT_BEGIN) && text.endsWith(MULTI_LINE_COMMENT_END)) {
            val content = text.substring(MULTI_LINE_COMMENT_BEGIN.length, text.length - MULTI_LINE_COMMENT_END.length).trim()
            if (content.startsWith(DOC_STRING_PREFIX)) {
                // Each line drops its own leading '*', so content "* first\n * second" becomes
                // "first\nsecond".
                return content.lines().joinToString("\n") { it.trimIgnoringPrefix(DOC_STRING_PREFIX) }.trim()
            }
        }
        return null
    }

    internal fun ensureSemiOrNewline(lastTokenIndex: Int) {
        // The scanned range ends at the next default-channel token inclusive, so asking for the
        // default channel yields that token; a null or empty result ends the check.
        val nextDefaultTokens = tokenStream.getHiddenTokensToRight(lastTokenIndex, Lexer.DEFAULT_TOKEN_CHANNEL)
        if (nextDefaultTokens.isNullOrEmpty()) {
            return
        }
        val nextDefaultToken = nextDefaultTokens.first()
        val nextType = nextDefaultToken.type
        // ';' and '}' may directly follow a statement
        if (nextType == Token.EOF || nextType == DxScriptLexer.SEMI || nextType == DxScriptLexer.RC) {
            return
        }
        val nextNewlineTokens = tokenStream.getHiddenTokensToRight(lastTokenIndex, DxScriptLexer.NEWLINES)
        // A newline token on the newline channel right after the statement is an accepted separator.
        if (!nextNewlineTokens.isNullOrEmpty()) {
            return
        }
        throw scriptException("use ';' to separate statements on the same line", nextDefaultToken.region)
    }

    /**
     * Each import must also end with ';', '}', end of file or a newline; an import without name
     * parts is an internal error, not a script error.
     */
    private fun buildImports(ctxs: List<DxScriptParser.ImportingContext>): List<DirImport> = ctxs.map { ctx ->
        ensureSemiOrNewline(ctx.stop.tokenIndex)
        val parts = ctx.parts
        if (parts.isEmpty()) {
            error("import parts are empty")
        }
        val joinedName = joinToFullName(parts.map { it.text })
        // The name region spans first to last part, while the import keeps the region of the whole
        // clause.
        val joinedNameRegion = parts.first().region.merge(parts.last().region)
        // A wildcard imports the whole module; otherwise a single element is named.
        if (ctx.wildcard != null) {
            DirImport.ModuleImport(joinedName, joinedNameRegion, ctx.region)
        } else {
            DirImport.ElementImport(joinedName, joinedNameRegion, ctx.region)
        }
    }

    companion object {
        private const val DOC_STRING_PREFIX = "*"

        /**
         * Read from the lexer vocabulary once when the companion initializes, so a token type
         * lacking a quoted literal name fails that initialization.
         */
        private val SINGLE_LINE_COMMENT_BEGIN = getUnquotedLiteralNameOrThrow(DxScriptLexer.VOCABULARY, DxScriptLexer.SL_COMMENT_START)
        private val MULTI_LINE_COMMENT_BEGIN = getUnquotedLiteralNameOrThrow(DxScriptLexer.VOCABULARY, DxScriptLexer.ML_COMMENT_START)
        private val MULTI_LINE_COMMENT_END = getUnquotedLiteralNameOrThrow(DxScriptLexer.VOCABULARY, DxScriptLexer.ML_COMMENT_END)

        fun String.trimIgnoringPrefix(prefix: String): String {
            val trimmed = trim()
            // Trims, then strips one prefix and the whitespace after it: "  * text " becomes
            // "text".
            return if (trimmed.startsWith(prefix)) trimmed.substring(prefix.length).trimStart() else trimmed
        }

        private fun getUnquotedLiteralNameOrThrow(vocabulary: Vocabulary, tokenType: Int) = vocabulary.getLiteralName(tokenType)
            ?.let { literalName ->
                check(literalName.startsWith('\'') && literalName.endsWith('\''))
                { "Literal name is not enclosed in single quotes: tokenType=$tokenType name=$literalName" }
                // Drops the surrounding quotes, so a literal name 'abc' becomes abc.
                literalName.substring(1, literalName.length - 1)
            }
            ?: error("Token type does not have literal name: tokenType=$tokenType")
    }
}
