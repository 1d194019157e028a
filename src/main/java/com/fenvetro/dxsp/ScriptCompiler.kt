package com.fenvetro.dxsp

import com.fenvetro.dxsp.source.SourceCode

/**
 * Turns a source of its language into the element sources it declares.
 */
interface ScriptCompiler {
    val meta: ScriptLangMeta

    /**
     * One source may declare several elements, or none.
     */
    fun discover(sourceCode: SourceCode, opts: ShellOpts): Collection<ElementSource>
}
