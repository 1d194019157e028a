/*
 * Base visitor for the builders: it adds region properties to parse contexts and tokens, computed
 * by extractRegion with this builder's srcId, and turns a name node into a Symbol carrying its
 * text and that region.
 */
package com.fenvetro.dxsp.dxscript.parser

import com.fenvetro.dxsp.Symbol
import com.fenvetro.dxsp.gen.DxScriptParser
import com.fenvetro.dxsp.gen.DxScriptParserBaseVisitor
import com.fenvetro.dxsp.source.SourceCodeRegion
import org.antlr.v4.runtime.ParserRuleContext
import org.antlr.v4.runtime.Token

abstract class AbstractBuilder<T>(internal val srcId: String) : DxScriptParserBaseVisitor<T>() {
    val ParserRuleContext.region: SourceCodeRegion
        get() = extractRegion(srcId, this)

    val Token.region: SourceCodeRegion
        get() = extractRegion(srcId, this)

    val DxScriptParser.NameContext.symbol: Symbol
        get() = Symbol(text, region)
}
