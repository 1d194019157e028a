/*
 * Holds the three built-in compilers. findCompiler returns the first whose language name matches
 * exactly, searching in list order. findCompilerOrThrow looks up the source's language and raises
 * a script exception at the source's region when no compiler matches.
 */
package com.fenvetro.dxsp

import com.fenvetro.dxsp.compiler.jreflect.JvmReflectCompiler
import com.fenvetro.dxsp.source.SourceCode

/**
 * The compilers known to shells, found by language name.
 */
object ScriptCompilers {
    private val compilers: List<ScriptCompiler> = listOf(DxsCompiler(), DxsExprCompiler(), JvmReflectCompiler())

    fun findCompiler(langName: String): ScriptCompiler? =
        compilers.firstOrNull { it.meta.name == langName }

    fun findCompilerOrThrow(sourceCode: SourceCode): ScriptCompiler =
        findCompiler(sourceCode.langName)
            ?: throw scriptException("no compiler for language `${sourceCode.langName}`", sourceCode.region)
}
