/*
 * Turns a single expression source into a compilable script element. discover parses the text as
 * one expression and makes it the default-output declaration named "out", the only statement of a
 * main function. It then wraps that function in a DirFile with no sub-functions or imports given
 * here, and hands it to DxsElementSource for compilation. The companion builds string sources
 * tagged with this language's name, so discover is chosen for them.
 */
package com.fenvetro.dxsp

import com.fenvetro.dxsp.dxscript.dir.DeclRole
import com.fenvetro.dxsp.dxscript.dir.DirContext
import com.fenvetro.dxsp.dxscript.dir.DirContextImpl
import com.fenvetro.dxsp.dxscript.dir.DirFile
import com.fenvetro.dxsp.dxscript.dir.DirFun
import com.fenvetro.dxsp.dxscript.dir.DirStmt
import com.fenvetro.dxsp.dxscript.parser.parseExpr
import com.fenvetro.dxsp.source.SourceCode
import com.fenvetro.dxsp.source.StringSourceCode
import com.fenvetro.dxsp.source.TextSourceCode

class DxsExprCompiler : ScriptCompiler {
    override val meta = ScriptLangMeta(LANG_NAME)

    override fun discover(sourceCode: SourceCode, opts: ShellOpts): Collection<ElementSource> {
        // Only TextSourceCode is accepted; any other source class throws IllegalStateException
        // naming that class.
        val textSource = (sourceCode as? TextSourceCode)
            ?: error("unsupported source class for ${meta.name} language: ".plus(sourceCode.javaClass))
        // Every call creates its own provider. The same provider reaches DxsElementSource, so
        // later compilation creates its annotation contexts in the same way.
        val annotationProvider: () -> DirContext = { DirContextImpl() }

        // place expression into the "out" declaration
        val dirExpr = parseExpr(textSource, annotationProvider)
        val moduleName = sourceCode.moduleName
        val simpleName = sourceCode.simpleName
        val region = textSource.region
        // The function symbol spans only the parsed expression, while the file and the element use
        // the region of the whole text.
        val symbol = Symbol(simpleName, dirExpr.region)
        val defaultOutSymbol = Symbol("out", dirExpr.region)

        val defaultOutStmt = DirStmt.Decl(
            DeclRole.DEFAULT_OUTPUT,
            defaultOutSymbol,
            null,
            dirExpr,
            a = annotationProvider()
        )

        val dirFun = DirFun(
            moduleName = moduleName,
            symbol = symbol,
            stmts = listOf(defaultOutStmt)
        )

        val dirFile = DirFile(
            main = dirFun,
            region = region
        )

        val elemSource = DxsElementSource(meta, moduleName, simpleName, region, dirFile, annotationProvider)
        // discover always yields exactly one element per source.
        return listOf(elemSource)
    }

    override fun toString() = meta.toString()

    companion object {
        const val LANG_NAME = "dxscript/expr"

        @JvmStatic
        fun newSourceBuilder() =
            StringSourceCode.newBuilder(LANG_NAME)

        @JvmStatic
        fun newSource(sourceCodeId: String, simpleName: String, content: String) =
            newSourceBuilder()
                .setSourceCodeId(sourceCodeId)
                .setSimpleName(simpleName)
                .setContent(content)
                .build()
    }
}
