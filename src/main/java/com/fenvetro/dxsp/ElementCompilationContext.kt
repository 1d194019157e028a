/*
 * Gives the compilation of one element access to shell-wide settings and to the module compilation
 * in progress. The properties read through to the shell context on every access rather than
 * caching it. Name and script lookups are delegated to the compilation, and each compile run gets
 * a fresh issue collector.
 */
package com.fenvetro.dxsp

import com.fenvetro.dxsp.type.ValueTypeFactory

class ElementCompilationContext(
    private val context: ShellContext,
    private val compilation: ShellModuleContext.Compilation
) {
    val opts: ShellOpts
        get() = context.opts

    val types: ValueTypeFactory
        get() = context.typeFactory

    val scriptClassLoader: ScriptClassLoader
        get() = context.scriptClassLoader

    fun hasModule(moduleName: String): Boolean =
        compilation.getModuleOrNull(moduleName) != null

    fun findCompiledScripts(funKey: ShellFunKey): List<ShellElement.Script>? {
        return compilation.findCompiledScripts(funKey)
    }

    fun resolveByFullName(
        fullName: String,
        typesOnly: Boolean = false
    ): NameResolutionResult {
        return compilation.resolveByFullName(fullName, typesOnly)
    }

    @Suppress("SameParameterValue")
    fun resolveBySimpleNameWithPrelude(
        simpleName: String,
        typesOnly: Boolean = false
    ): NameResolutionResult {
        val nameResBuilder = NameResolutionResult.Builder()

        // The prelude expands a simple name into candidate full names. Each candidate is resolved,
        // and all results are merged into one builder, so several hits are combined rather than
        // stopping at the first.
        val tentativeFullNames = context.prelude.constructFullNames(simpleName)
        for (tentativeFullName in tentativeFullNames) {
            nameResBuilder += resolveByFullName(tentativeFullName, typesOnly)
        }

        return nameResBuilder.build()
    }

    /**
     * A new collector is returned on each call, so separate compile runs never share errors.
     */
    fun createIssueCollector(): IssueCollector = IssueCollectorImpl()
}
