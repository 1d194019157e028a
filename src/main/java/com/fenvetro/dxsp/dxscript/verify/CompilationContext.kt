package com.fenvetro.dxsp.dxscript.verify

import com.fenvetro.dxsp.ElementCompilationContext
import com.fenvetro.dxsp.IssueCollector
import com.fenvetro.dxsp.NameResolutionResult
import com.fenvetro.dxsp.ScriptClassImpl
import com.fenvetro.dxsp.ScriptClassLoader
import com.fenvetro.dxsp.ScriptLangMeta
import com.fenvetro.dxsp.ShellFunKey
import com.fenvetro.dxsp.ShellOpts
import com.fenvetro.dxsp.Symbol
import com.fenvetro.dxsp.isSimpleName
import com.fenvetro.dxsp.mergeFullName
import com.fenvetro.dxsp.plusAssign
import com.fenvetro.dxsp.type.FunType
import com.fenvetro.dxsp.type.ValueTypeFactory
import com.fenvetro.dxsp.type.getParamSignature

/**
 * An immutable compilation context that contains information about a
 * specific compilation unit, including global lookup utilities.
 */
public data class CompilationContext(
    private val context: ElementCompilationContext,
    val langMeta: ScriptLangMeta,
    val moduleName: String,

    /** Compilation issues and exceptions. */
    public val issueCollector: IssueCollector,

    /** A helper for resolving imported files. */
    private val importing: Importing,

    /** A map of file local functions. */
    private val localFunctions: Map<String, ScriptClassImpl> = emptyMap(),
) {
    public val scriptClassLoader: ScriptClassLoader get() = context.scriptClassLoader
    public val types: ValueTypeFactory get() = context.types
    public val opts: ShellOpts get() = context.opts

    public fun hasModule(moduleName: String): Boolean = context.hasModule(moduleName)

    public fun findCompiledScripts(funKey: FunKey): List<ScriptClassImpl>? {
        return when (funKey) {
            is FunKey.FileLocal -> {
                // A file-local key is only built from a name found in localFunctions, so a miss
                // here is a broken invariant rather than a user error.
                val impl = localFunctions[funKey.name]
                    ?: error("expected local function: ${funKey.name}")
                listOf(impl)
            }

            is FunKey.Global -> {
                // Null from the global lookup passes through unchanged; it is not turned into an
                // empty list.
                context.findCompiledScripts(funKey.globalKey)
                    ?.map { it.scriptClass }
            }
        }
    }

    /**
     * Tries to resolve the symbol to a global/imported name.
     * Supported resolution formats are `{fullName}`, `{moduleName}.{name}`,
     *  `{aliasName}.{name}`, `{name}`.
     */
    fun resolveNonLocal(
        useSymbol: Symbol,
        typesOnly: Boolean = false,
    ): OuterNameResolution = with(useSymbol.name) {
        // LinkedHashSet keeps first-found order and drops keys reached through more than one
        // lookup path.
        val allFunKeys = LinkedHashSet<FunKey>()

        // Resolve file local functions
        if (!typesOnly) {
            // File-local functions come first and are skipped for type-only lookups.
            localFunctions[useSymbol.name]?.let { function ->
                val paramSignature = (function.type as FunType).getParamSignature()
                val funKey = FunKey.FileLocal(useSymbol.name, paramSignature)
                allFunKeys.add(funKey)
            }
        }

        // Build resolution result from all other nameRes options
        val nameRes = NameResolutionResult.Builder().apply {
            // Lookup by full name.
            this += context.resolveByFullName(this@with, typesOnly)

            // Import, same-module and simple-name lookups apply only to unqualified names; a
            // qualified name is tried only as a full name.
            if (isSimpleName(this@with)) {
                // Imports {namespace/fileName.name} sequentially.
                for (importName in importing.resolveFullNames(this@with)) {
                    this += context.resolveByFullName(importName, typesOnly)
                }

                // Lookup by qualified name in the same module.
                val fileFullName = mergeFullName(moduleName, this@with)
                // With an empty module name the merged name would add nothing new, so the
                // same-module lookup is skipped.
                if (moduleName.isNotEmpty()) {
                    this += context.resolveByFullName(fileFullName, typesOnly)
                }

                // Lookup by simple name, including the prelude.
                this += context.resolveBySimpleNameWithPrelude(this@with, typesOnly)
            }
        }.build()

        // A pending result returns only the names still awaited and drops any file-local keys
        // found above.
        when (nameRes) {
            is NameResolutionResult.Resolved -> {
                // Each resolved script gets a key of its full name plus parameter signature, so
                // overloads with the same name stay distinct.
                allFunKeys += nameRes.group.scripts.map {
                    val key = ShellFunKey(
                        it.fullName,
                        (it.scriptClass.type as FunType).getParamSignature(),
                    )
                    FunKey.Global(key)
                }
                allFunKeys += nameRes.funKeys.map { FunKey.Global(it) }
                OuterNameResolution(
                    nameRes.group.consts,
                    nameRes.group.types,
                    allFunKeys,
                )
            }

            is NameResolutionResult.Pending -> OuterNameResolution(
                pendingFullNames = nameRes.pendingFullNames,
            )
        }
    }
}
