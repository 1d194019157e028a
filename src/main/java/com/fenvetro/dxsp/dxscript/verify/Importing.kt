/*
 * Turns import directives into a set of module names and a map from simple import names to element
 * full names, which resolveFullNames then uses to find candidate full names for a simple name.
 * resolve walks the imports in order. It keeps modules the context knows and elements that
 * resolve, records an error for the rest, and gathers the full names of pending lookups. The
 * result is wrapped with those pending names in a Pendable and returned in a Report with the
 * collected errors.
 */
package com.fenvetro.dxsp.dxscript.verify

import com.fenvetro.dxsp.ElementCompilationContext
import com.fenvetro.dxsp.IssueCollector
import com.fenvetro.dxsp.NameResolutionResult
import com.fenvetro.dxsp.Report
import com.fenvetro.dxsp.dxscript.dir.DirImport
import com.fenvetro.dxsp.mergeFullName
import com.fenvetro.dxsp.plusAssign
import com.fenvetro.dxsp.scriptError
import com.fenvetro.dxsp.splitFullName

class Importing private constructor(
    private val moduleNames: Set<String>,
    private val elemFullNamesByImportName: Map<String, Set<String>>
) {
    /**
     * Explicit element imports come first, then one name per imported module, built by
     * mergeFullName; the set drops duplicates and keeps that order.
     */
    fun resolveFullNames(simpleName: String): Set<String> {
        // With no imports at all, this skips allocating a set.
        if (moduleNames.isEmpty() && elemFullNamesByImportName.isEmpty()) {
            return emptySet()
        }
        return LinkedHashSet<String>().also { accFullNames ->
            accFullNames +=
                elemFullNamesByImportName[simpleName] ?: emptySet()

            moduleNames.mapTo(accFullNames) { moduleName ->
                mergeFullName(moduleName, simpleName)
            }
        }
    }

    companion object {
        fun resolve(imports: List<DirImport>, context: ElementCompilationContext):
                Report<Pendable<Importing>> {
            val moduleNames: MutableSet<String> = LinkedHashSet<String>()
            val elemFullNamesByImportName: MutableMap<String, MutableSet<String>> =
                LinkedHashMap<String, MutableSet<String>>()

            val issueCollector: IssueCollector =
                context.createIssueCollector()

            val pendingFullNames: MutableSet<String> = LinkedHashSet()

            imports.forEach { di ->
                when (di) {
                    is DirImport.ModuleImport -> {
                        val moduleName = di.moduleName
                        // check throws IllegalStateException on an empty module name.
                        check(moduleName.isNotEmpty())

                        if (context.hasModule(di.moduleName)) {
                            moduleNames += moduleName
                        } else {
                            issueCollector += scriptError(
                                di.moduleNameRegion,
                                "unresolved module: $moduleName"
                            )
                        }
                    }

                    is DirImport.ElementImport -> {
                        val elemFullName = di.elementFullName

                        val nameResolution =
                            context.resolveByFullName(elemFullName)

                        when (nameResolution) {
                            is NameResolutionResult.Resolved -> {
                                // A Resolved result may still have nothing resolved, and that case
                                // is reported as an unresolved element.
                                if (nameResolution.hasResolved()) {
                                    // Keys the map by the element part that splitFullName returns,
                                    // so several full names can share one import name.
                                    val (_, elemName) = splitFullName(elemFullName)

                                    elemFullNamesByImportName
                                        .getOrPut(elemName) { LinkedHashSet() }
                                        .add(elemFullName)
                                } else {
                                    issueCollector += scriptError(
                                        di.elemNameRegion,
                                        "unresolved element: $elemFullName"
                                    )
                                }
                            }

                            is NameResolutionResult.Pending -> {
                                // A pending element import adds nothing to the map and reports no
                                // error; its pending names travel with the Pendable instead.
                                pendingFullNames += nameResolution.pendingFullNames
                            }
                        }
                    }
                }
            }

            val importing = Importing(moduleNames, elemFullNamesByImportName)
            // The Importing is built even when errors were reported or names are still pending.
            val importingPendable = Pendable.of(importing, pendingFullNames)

            return Report.of(importingPendable, issueCollector.errors)
        }
    }
}
