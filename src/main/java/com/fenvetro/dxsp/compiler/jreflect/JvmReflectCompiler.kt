/*
 * Registers a script compiler that wraps JVM method or class source in an element source without
 * compiling it.
 */
package com.fenvetro.dxsp.compiler.jreflect

import com.fenvetro.dxsp.ElementSource
import com.fenvetro.dxsp.ScriptCompiler
import com.fenvetro.dxsp.ScriptLangMeta
import com.fenvetro.dxsp.ShellOpts
import com.fenvetro.dxsp.ji.JvmClassSourceCode
import com.fenvetro.dxsp.ji.JvmMethodSourceCode
import com.fenvetro.dxsp.ji.JvmReflectSourceCode
import com.fenvetro.dxsp.source.SourceCode

public class JvmReflectCompiler : ScriptCompiler {
    override val meta: ScriptLangMeta = ScriptLangMeta(JvmReflectSourceCode.LANG_NAME)

    override fun discover(sourceCode: SourceCode, opts: ShellOpts): Collection<ElementSource>  {
        val elemSource: ElementSource
        // Method and class sources get the same wrapping; any other SourceCode subtype makes
        // error() throw IllegalStateException naming its class.
        when (sourceCode) {
            is JvmMethodSourceCode -> {
                elemSource = UncompiledElementSource(sourceCode)
            }
            is JvmClassSourceCode -> {
                elemSource = UncompiledElementSource(sourceCode)
            }
            else -> error("unexpected source code class: ${sourceCode::class}")
        }

        // The result always holds exactly one element per source.
        return listOf(elemSource)
    }
}
