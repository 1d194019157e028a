/*
 * Builds a ShellImpl from added types, constants, script classes and source code by filling a
 * module-context compilation. Ready-made elements are registered into their modules first. Source
 * elements are then discovered and compiled in repeated passes, and an element that waits on names
 * still uncompiled is skipped until a later pass. Errors from element compilation and name-clash
 * checks are collected into the returned Report. Unsupported types, script classes with
 * dependencies, oversized array templates and missing prelude entries throw instead.
 */
package com.fenvetro.dxsp

import com.fenvetro.dxsp.source.SourceCode
import com.fenvetro.dxsp.source.SourceCodeRegion
import com.fenvetro.dxsp.type.ArrTypeImpl
import com.fenvetro.dxsp.type.ClassTypeImpl
import com.fenvetro.dxsp.type.EnumTypeImpl
import com.fenvetro.dxsp.type.FunParamSignature
import com.fenvetro.dxsp.type.PrimType
import java.util.LinkedList

class ShellCompilation(
    private val context: ShellContext,
    private val moduleContextCompilation: ShellModuleContext.Compilation,
    private val addedTypes: List<ShellElement.Type>,
    private val addedConstElements: List<ShellElement.Const>,
    private val addedScriptClasses: List<ShellElement.Script>,
    private val addedSourceCode: List<SourceCode>,
) {
    /**
     * Modules and ready-made elements are registered before any source compiles. The post-checks
     * run only when the module context itself compiled; otherwise only its errors are returned.
     */
    fun compile(): Report<ShellImpl> {
        moduleContextCompilation.getOrCreateModule("") // module with the empty name
        context.prelude.moduleNames.forEach(moduleContextCompilation::getOrCreateModule) // create prelude modules
        addTypes()
        addConstElements()
        addScriptClasses()
        val newModuleContextReport = compileSources()

        val errors = newModuleContextReport.errors.toMutableList()

        val newModuleContext = newModuleContextReport.valueOrNull
        return if (newModuleContext != null) {
            val templates = newModuleContext.collectDomainSeriesTemplates()
            validateDataTemplates(templates)

            // Name clashes become report errors, yet the shell is still built and returned along
            // with them.
            val elemNamesReport = checkClashingModuleElementNames(newModuleContext)
            errors += elemNamesReport.errors

            // A missing prelude module or element throws IllegalStateException here rather than
            // being reported.
            checkPrelude(newModuleContext)

            val newShell = ShellImpl(context, newModuleContext)
            Report.of(newShell, errors)
        } else {
            Report.ofErrors(errors)
        }
    }

    /**
     * Discovers element sources from each added code, then loops over them in passes until a pass
     * makes no progress. An element is removed once it compiles, fails or errors, and whatever
     * remains at the end is reported as a circular dependency.
     */
    private fun compileSources(): Report<ShellModuleContext> {
        val elemCompContext = ElementCompilationContext(context, moduleContextCompilation)
        val issueCollector = elemCompContext.createIssueCollector()

        // With no source code, the module context is compiled straight away from the ready-made
        // elements.
        if (addedSourceCode.isEmpty())
            return Report.of(moduleContextCompilation.compile(issueCollector), issueCollector.errors)

        // A LinkedList keeps removal through the iterator cheap. Every discovered element is
        // counted as uncompiled under its full name before any of them compiles.
        val elemCompilations = addedSourceCode.flatMapTo(LinkedList()) { code ->
            val compiler = ScriptCompilers.findCompilerOrThrow(code)
            compiler.discover(code, context.opts).onEach { elemSource ->
                moduleContextCompilation.countUncompiled(elemSource.fullName)
            }.map {
                ElemCompilation(it)
            }
        }

        // cubic bound on the number of passes, guards against endless compilation
        val iterThreshold = (1 + elemCompilations.size).let { it * it * it } + 1
        var iterCounter = 0

        // Set whenever a pass removes an element or first learns a function signature; a pass that
        // yields only unchanged Pending results ends the loop.
        var compiledAnyIteration: Boolean
        do {
            // For 3 discovered elements the threshold is 4*4*4+1 = 65; exceeding it throws with
            // the full names still left.
            if (iterCounter++ > iterThreshold) {
                val remainingFullNames = elemCompilations.map { it.elementSource.fullName }
                error("too many iterations during compilation; ${remainingFullNames.size} remaining compilations: $remainingFullNames")
            }

            compiledAnyIteration = false
            val iter = elemCompilations.iterator()
            while (iter.hasNext()) {
                val elemComp = iter.next()
                val pendingFullNames = elemComp.pendingFullNames

                // Skips elements still waiting on a name that has uncompiled elements. An element
                // with no pending names, or whose names are all done, is compiled (again) in this
                // pass.
                if (pendingFullNames.isNotEmpty() && moduleContextCompilation.anyUncompiled(pendingFullNames)) {
                    continue
                }

                val elemSource = elemComp.elementSource
                // hadSignature ensures the full name is counted compiled at most once: either when
                // a signature first appears in a Pending result, or when the element finishes.
                val hadSignature = elemComp.paramSignature != null
                val fullName = elemSource.fullName

                val report = compileSafely(elemSource, elemCompContext)
                val result = report.valueOrNull

                // A null value means the compile produced only errors; the element is dropped like
                // an Errored one, but no function key is recorded.
                if (result == null) {
                    issueCollector += report.errors
                    iter.remove()

                    if (!hadSignature) {
                        moduleContextCompilation.countCompiled(fullName)
                    }
                    compiledAnyIteration = true
                } else when (result) {
                    is ElementSource.CompilationResult.Compiled -> {
                        issueCollector += report.errors

                        val element = result.element
                        val mc = moduleContextCompilation.getModule(elemSource.moduleName)
                        mc.addElement(element)

                        iter.remove()

                        if (!hadSignature) {
                            moduleContextCompilation.countCompiled(fullName)
                        }
                        compiledAnyIteration = true
                    }

                    is ElementSource.CompilationResult.Pending -> {
                        val newElemSource = result.elementSource
                        val newSignature = result.paramSignature

                        // The first time a signature is known, the name is counted compiled and
                        // its function key is registered, so elements waiting on this name can
                        // proceed before this body is finished.
                        if (!hadSignature && newSignature != null) {
                            moduleContextCompilation.countCompiled(fullName)

                            val funKey = ShellFunKey(fullName, newSignature)
                            moduleContextCompilation.addFunKey(funKey, hasCompilationErrors = false)
                            compiledAnyIteration = true
                        }

                        // The element stays in the list with the replacement source, signature and
                        // pending names for a later pass.
                        elemComp.elementSource = newElemSource
                        elemComp.paramSignature = newSignature
                        elemComp.pendingFullNames = result.pendingFullNames
                    }

                    is ElementSource.CompilationResult.Errored -> {
                        issueCollector += report.errors
                        iter.remove()

                        if (!hadSignature) {
                            moduleContextCompilation.countCompiled(fullName)
                        }
                        compiledAnyIteration = true

                        // A known signature is still registered, flagged as having compilation
                        // errors.
                        val paramSignature = result.paramSignature
                        if (paramSignature != null) {
                            val funKey = ShellFunKey(fullName, paramSignature)
                            moduleContextCompilation.addFunKey(funKey, hasCompilationErrors = true)
                        }
                    }
                }
            }
        } while (compiledAnyIteration)

        // some elements have unsatisfiable requirements
        if (elemCompilations.isNotEmpty()) {
            // One message listing every leftover name is attached to each leftover element; for
            // example, two leftovers each get the same two-line list.
            val errMsg = buildString {
                append("circular dependency between elements:")
                elemCompilations.forEach { elemComp ->
                    append('\n')
                    append("\t")
                    append(elemComp.elementSource.fullName)
                }
            }

            elemCompilations.forEach { elemComp ->
                issueCollector += scriptError(elemComp.elementSource.symbol, errMsg)
            }
        }

        return Report.of(moduleContextCompilation.compile(issueCollector), issueCollector.errors)
    }

    /**
     * Holds mutable per-element state between passes: the current source (replaced by Pending
     * results), the function signature once known, and the full names it waits on.
     */
    class ElemCompilation(
        var elementSource: ElementSource,
        var paramSignature: FunParamSignature? = null,
        var pendingFullNames: Set<String> = emptySet()
    )

    /**
     * Script classes are registered ready-made and must carry no function dependencies; a
     * non-empty map throws IllegalStateException.
     */
    private fun addScriptClasses() {
        for (script in addedScriptClasses) {
            check(script.scriptClass.depFunByUseSymbol.isEmpty()) {
                "non-empty dependencies for script-class: $script"
            }
            val mc = moduleContextCompilation.getOrCreateModuleForElement(script.fullName)
            mc.addScript(script)
        }
    }

    private fun addConstElements() {
        for (e in addedConstElements) {
            val mc = moduleContextCompilation.getOrCreateModuleForElement(e.fullName)
            mc.addConst(e)
        }
    }

    /**
     * Only primitive, enum and class types can be registered; any other value type, such as an
     * array type, throws.
     */
    private fun addTypes() {
        for (type in addedTypes) {
            when (val vt = type.valueType) {
                is PrimType, is EnumTypeImpl, is ClassTypeImpl -> {
                    val mc = moduleContextCompilation.getOrCreateModuleForElement(type.fullName)
                    mc.addType(type)
                }
                else -> error("Unsupported type has been added: $vt")
            }
        }
    }

    /**
     * All clashes go into a single error with one full name per line; when there is no clash, the
     * result is a Unit value.
     */
    private fun checkClashingModuleElementNames(moduleContext: ShellModuleContext): Report<Unit> {
        val clashingModuleElementNames = moduleContext.collectElementModuleNameClashes()
        if (clashingModuleElementNames.isEmpty())
            return Report.ofValue(Unit)

        val errMsg = "Element name clashes with module name for these full names:\n" + clashingModuleElementNames.joinToString("\n")
        val errors = listOf(scriptError(msg = errMsg))
        return Report.ofErrors(errors)
    }

    // array-typed templates must not exceed the maximum array length
    private fun validateDataTemplates(domainSeriesTemplates: Collection<DomainSeriesTemplateImpl>) {
        // Non-array templates are skipped, and a size equal to the maximum passes; for example,
        // maxArrayLength 100 rejects size 101.
        for (dataTemplate in domainSeriesTemplates) {
            val resultType = dataTemplate.resultType
            if (resultType !is ArrTypeImpl) continue

            if (resultType.size > context.opts.maxArrayLength) {
                throw ExceededMaxArrayLengthScriptException.create(context.opts.maxArrayLength, resultType.size, SourceCodeRegion.ofUnknown())
            }
        }
    }

    /**
     * Every prelude module name and element full name must resolve in the compiled context;
     * otherwise IllegalStateException is thrown.
     */
    private fun checkPrelude(moduleContext: ShellModuleContext) {
        for (moduleName in context.prelude.moduleNames) {
            moduleContext.getModuleOrNull(moduleName) ?: error("prelude module does not exist: $moduleName")
        }
        for (elemFullName in context.prelude.elementFullNames) {
            moduleContext.getElementOrNull(elemFullName) ?: error("element added to prelude is not found: $elemFullName")
        }
    }

    companion object {
        /**
         * Turns a ScriptException into its own report so that one failing element does not stop
         * the pass loop; other exceptions propagate.
         */
        private fun compileSafely(
            elementSource: ElementSource,
            context: ElementCompilationContext
        ) : Report<ElementSource.CompilationResult> = try {
            elementSource.compile(context)
        } catch (e: ScriptException) {
            e.report
        }
    }
}
