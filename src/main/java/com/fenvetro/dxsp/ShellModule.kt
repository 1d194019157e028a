/*
 * Keeps a module's elements by simple name and builds a successor module through a Compilation.
 * The Compilation takes consts, types, scripts and function keys that must carry the same module
 * name, and groups them by simple name beside the base module. Lookups through resolve and
 * findCompiledScripts merge the base module's element with the groups added so far. compileModule
 * folds both into a new ShellModule whose metadata is exported from each element that converts
 * without failing.
 */
package com.fenvetro.dxsp

import com.fenvetro.dxsp.type.getParamSignature

/**
 * The private constructor lets compileModule supply prebuilt metadata and elements, while the
 * public one starts an empty module.
 */
class ShellModule private constructor(
    val moduleName: ModuleName,
    val meta: ShellModuleMetaImpl,
    private val _elements: MutableMap<SimpleName, ShellModuleElement>
) {
    constructor(moduleName: ModuleName) :
            this(moduleName, ShellModuleMetaImpl(moduleName), HashMap())

    val elements: Collection<ShellModuleElement>
        get() = _elements.values

    /**
     * Each call returns a fresh Compilation whose base is this module, and the Compilation only
     * reads from that base.
     */
    fun forkCompilation(): Compilation {
        return Compilation(this)
    }

    fun getElementOrNull(simpleName: SimpleName): ShellModuleElement? {
        return _elements[simpleName]
    }

    override fun toString(): String {
        return "ShellModule(" + moduleName + ')'
    }

    class Compilation(private val preModule: ShellModule) {
        /**
         * Groups added during this compilation, kept in the order each simple name was first seen,
         * separate from the base module's elements.
         */
        private val compiledGroups: MutableMap<SimpleName, ShellElementGroup> = LinkedHashMap()
        /**
         * Registered function keys per simple name; a duplicate key collapses because each bucket
         * is a set.
         */
        private val funKeysBySimpleName: MutableMap<SimpleName, MutableSet<ShellFunKey>> = LinkedHashMap()
        /**
         * Keys flagged as failing, for which findCompiledScripts returns null.
         */
        private val erroredFunKeys: MutableSet<ShellFunKey> = LinkedHashSet()

        val moduleName
            get() = preModule.moduleName

        fun addElement(element: ShellElement) {
            when (element) {
                is ShellElement.Const -> addConst(element)
                is ShellElement.Script -> addScript(element)
                is ShellElement.Type -> addType(element)
            }
        }

        fun addConst(const: ShellElement.Const) {
            ensureMatchingModuleName(const.moduleName)
            validateSimpleName(const.simpleName)

            getOrCreateGroup(const.simpleName).consts.add(const)
        }

        fun addType(type: ShellElement.Type) {
            ensureMatchingModuleName(type.moduleName)
            validateSimpleName(type.simpleName)

            getOrCreateGroup(type.simpleName).types.add(type)
        }

        fun addScript(script: ShellElement.Script) {
            ensureMatchingModuleName(script.moduleName)
            validateSimpleName(script.simpleName)

            getOrCreateGroup(script.simpleName).scripts.add(script)
        }

        /**
         * The key's full name is split into module and simple name, and a foreign module name
         * throws before anything is recorded. A key flagged with errors is still indexed, so
         * resolve reports it.
         */
        fun addFunKey(funKey: ShellFunKey, hasCompilationErrors: Boolean) {
            val (moduleName, simpleName) = splitFullName(funKey.fullName)
            ensureMatchingModuleName(moduleName)

            funKeysBySimpleName.computeIfAbsent(simpleName) { LinkedHashSet() }.add(funKey)

            if (hasCompilationErrors) {
                erroredFunKeys.add(funKey)
            }
        }

        fun findCompiledScripts(funKey: ShellFunKey): List<ShellElement.Script>? {
            // fun keys that failed to compile have no usable scripts
            if (erroredFunKeys.contains(funKey)) {
                return null
            }

            val simpleName = splitFullName(funKey.fullName).second

            val foundScripts: MutableList<ShellElement.Script> = ArrayList()

            // The base element's scripts are keyed by parameter signature, so at most one base
            // script matches, and a missing element counts as no scripts.
            val preElemScripts = preModule.getElementOrNull(simpleName)?.scripts ?: emptyMap()
            val preElemScript = preElemScripts[funKey.paramSignature]
            if (preElemScript != null) {
                foundScripts.add(preElemScript)
            }

            val group = compiledGroups[simpleName]
            val compiledScripts = group?.scripts ?: emptyList()

            // Added scripts are matched by the parameter signature of their script class type.
            // Example: the base holds one script for the key's signature and two were added under
            // the same name, one of them matching, so two scripts return, base first.
            for (compiledScript in compiledScripts) {
                val funType = compiledScript.scriptClass.type
                if (funType.getParamSignature() == funKey.paramSignature) {
                    foundScripts.add(compiledScript)
                }
            }

            // An empty list, unlike null, means the key compiled but no script matches it.
            return foundScripts
        }

        /**
         * Always yields Resolved, even for an unknown name, in which case the group and the key
         * set are empty.
         */
        fun resolve(simpleName: SimpleName): NameResolutionResult {
            val resolvedGroup = ShellElementGroup()

            preModule.getElementOrNull(simpleName)?.let(resolvedGroup::add)
            compiledGroups[simpleName]?.let(resolvedGroup::add)

            val funKeys: Set<ShellFunKey> = funKeysBySimpleName[simpleName] ?: emptySet()

            return NameResolutionResult.Resolved(resolvedGroup, funKeys)
        }

        fun compileModule(issueCollector: IssueCollector): ShellModule {
            val groups = LinkedHashMap<SimpleName, ShellElementGroup>()

            // Base elements go in first, so for a shared name the group receives the base element
            // before the added group.
            for (preElement in preModule.elements) {
                groups.computeIfAbsent(preElement.simpleName) { ShellElementGroup() }.add(preElement)
            }

            for ((simpleName, compiledGroup) in compiledGroups) {
                groups.computeIfAbsent(simpleName) { ShellElementGroup() }.add(compiledGroup)
            }

            val moduleElements = LinkedHashMap<SimpleName, ShellModuleElement>()
            val elementMetaList = ArrayList<ScriptElementMeta>()

            for ((simpleName, group) in groups) {
                val fullName = mergeFullName(moduleName, simpleName)
                // Errors reach the collector whether or not conversion produced an element, and a
                // name without a value is left out of both the elements and the metadata.
                val report = with(ShellModuleElement) { group.toModuleElement(fullName) }
                issueCollector += report.errors
                val moduleElem = report.valueOrNull
                if (moduleElem != null) {
                    moduleElements[simpleName] = moduleElem
                    moduleElem.exportMeta { elementMetaList.add(it) }
                }
            }

            // Metadata is rebuilt only from elements that survived conversion, in the order of the
            // groups map.
            val meta = ShellModuleMetaImpl(moduleName, elementMetaList)

            return ShellModule(moduleName, meta, moduleElements)
        }

        override fun toString(): String {
            return "ShellModule.Compilation($moduleName)"
        }

        private fun getOrCreateGroup(simpleName: SimpleName): ShellElementGroup {
            return compiledGroups.computeIfAbsent(simpleName) { ShellElementGroup() }
        }

        /**
         * check throws IllegalStateException, so a mismatched element is rejected before any group
         * is created for it.
         */
        private fun ensureMatchingModuleName(elementModuleName: ModuleName) {
            check(moduleName == elementModuleName) {
                "element module name does not match module name: expected '$moduleName', got '$elementModuleName'"
            }
        }
    }
}
