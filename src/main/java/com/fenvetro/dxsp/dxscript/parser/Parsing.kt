/*
 * Turns DxScript source text into directive trees with the ANTLR-generated lexer and parser, and
 * maps ANTLR positions to SourceCodeRegion values. parseFile and parseExpr both go through the
 * private parse helper, which reads the text, builds a parser with createParser and passes it to a
 * builder visitor. Lexer errors throw ScriptException directly from their listener. Parser errors
 * abort through BailErrorStrategy and are turned into script errors by extractError. The
 * extractRegion helpers convert ANTLR's one-based lines to zero-based line indexes with inclusive
 * end columns.
 */
package com.fenvetro.dxsp.dxscript.parser

import com.fenvetro.dxsp.DirectiveOptions
import com.fenvetro.dxsp.ScriptError
import com.fenvetro.dxsp.ScriptException
import com.fenvetro.dxsp.dxscript.dir.DirExpr
import com.fenvetro.dxsp.dxscript.dir.DirFile
import com.fenvetro.dxsp.gen.DxScriptLexer
import com.fenvetro.dxsp.gen.DxScriptParser
import com.fenvetro.dxsp.scriptException
import com.fenvetro.dxsp.source.SourceCodeRegion
import com.fenvetro.dxsp.source.TextSourceCode
import java.io.IOException
import org.antlr.v4.runtime.BailErrorStrategy
import org.antlr.v4.runtime.BaseErrorListener
import org.antlr.v4.runtime.BufferedTokenStream
import org.antlr.v4.runtime.CharStreams
import org.antlr.v4.runtime.CommonTokenStream
import org.antlr.v4.runtime.ParserRuleContext
import org.antlr.v4.runtime.RecognitionException
import org.antlr.v4.runtime.Recognizer
import org.antlr.v4.runtime.Token
import org.antlr.v4.runtime.misc.ParseCancellationException

/**
 * Parsing of DxScript from [TextSourceCode].
 *
 * @param A Annotation on parsed elements.
 */
fun <A : Any> parseFile(src: TextSourceCode, annotationProvider: () -> A, directiveOptions: DirectiveOptions): DirFile<A> =
    src.parse { parser, tokens -> FileBuilder(src, tokens, annotationProvider, directiveOptions).visit(parser.scriptFile()) }

/**
 * Parses a lone expression through the exprFile rule; the token stream is not needed, so it is
 * ignored.
 */
fun <A : Any> parseExpr(src: TextSourceCode, annotationProvider: () -> A): DirExpr<A> =
    src.parse { parser, _ -> ExprBuilder(src.sourceCodeId, annotationProvider).visit(parser.exprFile()) }

/**
 * Parse this source. Calls [transform] with the resulting [DxScriptParser] and its token stream.
 */
private inline fun <T> TextSourceCode.parse(transform: (DxScriptParser, BufferedTokenStream) -> T): T {
    // An IOException while reading is reported as a script error over this source's region, with a
    // fallback message when the exception has none.
    val text = try {
        readSourceAsString()
    } catch (e: IOException) {
        throw scriptException(e.message ?: "unknown I/O error", region)
    }
    var parser = createParser(sourceCodeId, text)
    val tokens = parser.tokenStream as BufferedTokenStream
    // Only ParseCancellationException is translated here; it comes from the BailErrorStrategy set
    // in createParser, while lexer errors have already thrown ScriptException from their listener.
    try {
        return transform(parser, tokens)
    } catch (e: ParseCancellationException) {
        throw ScriptException.of(extractError(sourceCodeId, e))
    }
}

fun extractError(sourceCodeId: String, e: ParseCancellationException): ScriptError {
    // BailErrorStrategy wraps the RecognitionException as the cause, so this cast depends on the
    // exception coming from that strategy.
    val re = e.cause as RecognitionException
    val zeroBasedLineIx = re.offendingToken.line - 1
    val zeroBasedCharIx = re.offendingToken.charPositionInLine
    val region = SourceCodeRegion.withBounds(sourceCodeId, zeroBasedLineIx, zeroBasedCharIx, zeroBasedLineIx, zeroBasedCharIx)
    return ScriptError.of( region, "syntax error: " + re.offendingToken)
}

fun createParser(sourceCodeId: String, text: String): DxScriptParser {
    // A newline is appended to non-empty text that lacks one, so "a" is lexed as "a\n", while
    // empty text stays empty.
    val parser = DxScriptParser(
        CommonTokenStream(
            DxScriptLexer(
                CharStreams.fromString(
                    if (text.isNotEmpty() && text.last() != '\n') text + "\n" else text))
            .apply {
                // The default console listener is replaced by one that throws at the first lexer
                // error, after converting its one-based line to a zero-based index.
                removeErrorListeners()
                addErrorListener(
                    object : BaseErrorListener() {
                        override fun syntaxError(recognizer: Recognizer<*, *>?, offendingSymbol: Any?, line: Int, charPositionInLine: Int, msg: String?, e: RecognitionException?) {
                            val zeroBasedLineIx = line - 1
                            val region = SourceCodeRegion.withBounds(sourceCodeId, zeroBasedLineIx, charPositionInLine, zeroBasedLineIx, charPositionInLine)
                            throw ScriptException.of(region, msg ?: "syntax error")
                        }
                    })
            }
        ))
    // The parser gets no listeners; with BailErrorStrategy the first syntax error aborts with
    // ParseCancellationException instead of recovering.
    parser.removeErrorListeners()
    parser.errorHandler = BailErrorStrategy()
    return parser
}

fun extractRegion(srcId: String, ctx: ParserRuleContext): SourceCodeRegion {
    val startToken = ctx.start
    val stopToken = ctx.stop
    // If either bounding token is null, the region falls back to the whole source.
    if (startToken == null || stopToken == null)
        return SourceCodeRegion.ofSource(srcId)
    return SourceCodeRegion.withBounds(
        srcId,
        startToken.line - 1, startToken.charPositionInLine,
        stopToken.line - 1, stopToken.endCharPositionInLine())
}

/**
 * The end column is inclusive: a token "abc" at column 4 ends at 4 + 3 - 1 = 6.
 */
private fun Token.endCharPositionInLine(): Int =
    charPositionInLine + text.length - 1

/**
 * Covers a single token, with the same zero-based line and inclusive end column as the context
 * form.
 */
fun extractRegion(sourceCodeId: String, token: Token): SourceCodeRegion =
    SourceCodeRegion.withBounds(
        sourceCodeId,
        token.line - 1, token.charPositionInLine,
        token.line - 1, token.endCharPositionInLine())
