/*
 * ShellModuleContext keeps shell modules indexed by module name and answers lookups of modules,
 * and of elements by their full name, by splitting that name into a module name and a simple name.
 * forkCompilation turns every module into a mutable Compilation. The Compilation counts pending
 * uncompiled elements per full name and creates missing modules together with every dot-separated
 * prefix module. It resolves names, reporting still-uncompiled ones as pending. Its compile step
 * then builds a new context from the compiled modules, so countUncompiled must precede
 * countCompiled for the same name.
 */
package com.fenvetro.dxsp

import com.fenvetro.dxsp.sc.DomainSeriesScriptClass

/**
 * ShellModuleContext is a context holding shell modules by their names.
 */
class ShellModuleContext(
    modules: Collection<ShellModule> = emptyList()
) {

    /**
     * associateByTo overwrites on equal keys, so if two modules share a moduleName, the one that
     * comes later in the collection is kept.
     */
    private val modulesByName: Map<String, ShellModule> = modules.associateByTo(HashMap()) { it.moduleName }
    val modules: Collection<ShellModule>
        get() = modulesByName.values

    /**
     * A fresh map is built here, so modules that the Compilation creates later never appear in
     * this context.
     */
    fun forkCompilation(): Compilation =
        Compilation(
            byModuleName = modulesByName.mapValuesTo(HashMap()) { (_, v) ->
                v.forkCompilation()
            }
        )

    /**
     * Returns all module elements that can be expanded to a [simpleName] with a specified prelude.
     *
     * This method should be used to resolve simple identifiers.
     */
    fun getBySimpleNameWithPrelude(simpleName: String, prelude: ShellPrelude): List<ShellModuleElement> =
        prelude.constructFullNames(simpleName).mapNotNull { getElementOrNull(it) }

    /**
     * Only scripts whose class is a DomainSeriesScriptClass contribute a template; toSet drops a
     * template that is reached through several scripts.
     */
    fun collectDomainSeriesTemplates(): Set<DomainSeriesTemplateImpl> =
        modulesByName.values.flatMap { module ->
            module.elements.flatMap { element ->
                element.scripts.values.mapNotNull { script ->
                    val scriptClass = script.scriptClass
                    when (scriptClass) {
                        is DomainSeriesScriptClass -> scriptClass.template
                        else -> null
                    }
                }
            }
        }.toSet()

    /**
     * A clash is an element whose full name is also the name of a module, for instance an element
     * named "x" in module "a" when a module with that element's full name exists too.
     */
    fun collectElementModuleNameClashes(): Collection<String> {
        // The linked set keeps names in first-seen order and reports each clashing name once.
        val clashingNames = LinkedHashSet<String>()
        for (module in modulesByName.values) {
            for (elem in module.elements) {
                val fullName = elem.fullName
                getModuleOrNull(fullName) ?: continue
                clashingNames.add(fullName)
            }
        }
        return clashingNames
    }

    /**
     * @param elementFullName must be a full name of an element
     */
    fun getElementOrNull(elementFullName: String): ShellModuleElement? {
        // Returns null when the module is unknown, before any element lookup is done.
        val (moduleName, simpleName) = splitFullName(elementFullName)
        val module = getModuleOrNull(moduleName) ?: return null
        return module.getElementOrNull(simpleName)
    }

    fun getModuleOrNull(moduleName: String): ShellModule? =
        modulesByName[moduleName]

    class Compilation(
        private val byModuleName: MutableMap<String, ShellModule.Compilation> = LinkedHashMap()
    ) {
        // full name -> uncompiled count
        private val uncompiledFullNameCounts: MutableMap<String, Int> = LinkedHashMap()

        /**
         * The element's module, and its prefix modules, are created up front so that later lookups
         * and addFunKey find them.
         */
        fun countUncompiled(fullName: String) {
            getOrCreateModuleForElement(fullName)
            // merge starts a new name at 1 and increments it on each later call.
            uncompiledFullNameCounts.merge(fullName, 1, Int::plus)
        }

        fun countCompiled(fullName: String) {
            uncompiledFullNameCounts.compute(fullName) { _, u ->
                checkNotNull(u) { "missing count for $fullName" }
                // Returning null removes the entry, so a present key always means a count of at
                // least one; for example, two uncompiled calls followed by two compiled calls go
                // 2, 1, removed. A name that was never counted fails the checkNotNull.
                if (u == 1) null else u - 1
            }
        }

        fun anyUncompiled(fullNames: Collection<String>): Boolean {
            return fullNames.any { uncompiledFullNameCounts.containsKey(it) }
        }

        fun getModuleOrNull(moduleName: String): ShellModule.Compilation? =
            byModuleName[moduleName]

        fun findCompiledScripts(funKey: ShellFunKey): List<ShellElement.Script>? {
            val moduleName = splitFullName(funKey.fullName).first
            // An unknown module gives an empty list, so a null result can come only from the
            // module's own lookup.
            val m = getModuleOrNull(moduleName) ?: return emptyList()
            return m.findCompiledScripts(funKey)
        }

        fun addFunKey(funKey: ShellFunKey, hasCompilationErrors: Boolean) {
            val moduleName = splitFullName(funKey.fullName).first
            // This throws when the module was never created, for example through countUncompiled.
            val m = getModule(moduleName)
            m.addFunKey(funKey, hasCompilationErrors)
        }

        fun resolveByFullName(fullName: String, typesOnly: Boolean): NameResolutionResult {
            // Type-only lookups skip the pending check, so they can succeed while elements of that
            // name are still uncompiled.
            if (!typesOnly && uncompiledFullNameCounts.containsKey(fullName)) {
                return NameResolutionResult.Pending(setOf(fullName))
            }
            val (moduleName, simpleName) = splitFullName(fullName)
            // An unknown module resolves to an empty group rather than failing.
            val mc = getModuleOrNull(moduleName) ?: return NameResolutionResult.Resolved(ShellElementGroup())
            val r = mc.resolve(simpleName)
            if (!typesOnly) {
                return r
            }
            return when (r) {
                is NameResolutionResult.Resolved -> {
                    // A new group holding only the types is built, so the other members of the
                    // module's group are not returned.
                    val tg = ShellElementGroup()
                    tg.types.addAll(r.group.types)
                    NameResolutionResult.Resolved(tg)
                }
                is NameResolutionResult.Pending -> r
            }
        }

        /**
         * Modules are compiled in map order, and all issues go to the shared collector.
         */
        fun compile(issueCollector: IssueCollector): ShellModuleContext {
            val modules = ArrayList<ShellModule>()
            for (moduleCompilation in byModuleName.values) {
                val module = moduleCompilation.compileModule(
                    issueCollector
                )
                modules.add(module)
            }
            return ShellModuleContext(modules)
        }

        /**
         * @param elementFullName must be a full name of an element
         */
        fun getOrCreateModuleForElement(elementFullName: String): ShellModule.Compilation {
            val moduleName = splitFullName(elementFullName).first
            return getOrCreateModuleChain(moduleName)
        }

        /**
         * Gets module with given [moduleName].
         *
         * @throws IllegalStateException when there is no such module
         */
        fun getModule(moduleName: String): ShellModule.Compilation =
            checkNotNull(getModuleOrNull(moduleName)) { "module is missing: $moduleName" }

        private fun getOrCreateModuleChain(moduleName: String): ShellModule.Compilation {
            byModuleName[moduleName]?.let { return it }
            // For a name with three dot-separated parts, three prefix modules are ensured, built
            // from the first one, two and three parts by joinToFullName; the name itself is then
            // ensured as well.
            val parts = moduleName.split('.')
            for (i in parts.indices) {
                val prefixModuleName = joinToFullName(parts.subList(0, i + 1))
                getOrCreateModule(prefixModuleName)
            }
            return getOrCreateModule(moduleName)
        }

        fun getOrCreateModule(moduleName: String): ShellModule.Compilation {
            // An existing compilation is returned unchanged and is never replaced.
            byModuleName[moduleName]?.let { return it }
            val m = ShellModule(moduleName)
                .forkCompilation()
            byModuleName[moduleName] = m
            return m
        }
    }
}
