/*
 * Compiles dxscript text sources into element sources. discover accepts only TextSourceCode and
 * parses it with directive options taken from the shell options. It then returns one element
 * source named after the parsed file's main module and symbol. The companion object holds the
 * language name, the file extension and the option keys. It also builds string sources tagged with
 * the language name.
 */
package com.fenvetro.dxsp

import com.fenvetro.dxsp.dxscript.dir.DirContext
import com.fenvetro.dxsp.dxscript.dir.DirContextImpl
import com.fenvetro.dxsp.dxscript.parser.parseFile
import com.fenvetro.dxsp.source.SourceCode
import com.fenvetro.dxsp.source.StringSourceCode
import com.fenvetro.dxsp.source.TextSourceCode

/**
 * @suppress
 */
public class DxsCompiler: ScriptCompiler {
    override val meta: ScriptLangMeta = ScriptLangMeta(LANG_NAME, LANG_FILE_EXT)

    override fun discover(sourceCode: SourceCode, opts: ShellOpts): Collection<ElementSource> {
        // Any other SourceCode subtype fails at once with IllegalStateException, and the message
        // names its class.
        val code = sourceCode as? TextSourceCode
            ?: throw IllegalStateException("unsupported source class for ${meta.name} language: ${sourceCode::class.java}")

        val dOpts = DirectiveOptions.from(opts)
        // Each call creates a new DirContextImpl; the same provider goes to both the parser and
        // the returned element source.
        val annotationProvider: () -> DirContext = { DirContextImpl() }
        val dirFile = parseFile(code, annotationProvider, dOpts)
        val mainModuleName = dirFile.main.moduleName
        val mainSimpleName = dirFile.main.symbol.name

        // Always a single-element list, and it uses the text source's own region.
        return listOf(DxsElementSource(meta, mainModuleName, mainSimpleName, code.region, dirFile, annotationProvider))
    }

    override fun toString(): String = meta.toString()

    public companion object {
        public const val LANG_NAME: String = "dxscript"
        public const val LANG_FILE_EXT: String = "dxs"

        public const val OPT_SCRIPT_COMPILER: String = "dxscript.scriptCompiler"
        public const val OPT_OUT_DIRECTIVES: String = "outDirectives"
        public const val OPT_NAMED_OUT_DIRECTIVES: String = "namedOutDirectives"
        public const val OPT_NAMED_ATTR_DIRECTIVES: String = "namedAttrDirectives"

        @JvmStatic
        public fun newSource(sourceCodeId: String, simpleName: String, content: String): StringSourceCode =
            newSourceBuilder().setSourceCodeId(sourceCodeId).setSimpleName(simpleName).setContent(content).build()

        @JvmStatic
        public fun newSourceBuilder(): StringSourceCode.Builder =
            StringSourceCode.newBuilder(LANG_NAME)
    }
}
