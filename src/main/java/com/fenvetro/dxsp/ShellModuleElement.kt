/*
 * Gathers every element that shares one full name into a single record: at most one constant,
 * scripts keyed by parameter signature, and at most one declared type. The module and simple names
 * are split off once, when the record is built. toModuleElement builds a record from a
 * ShellElementGroup, and it reports duplicate constants or types and clashing scripts as errors in
 * the Report while still returning a value. toGroup turns a record back into a group, and
 * exportMeta passes each held element to a callback.
 */
package com.fenvetro.dxsp

import com.fenvetro.dxsp.type.FunParamSignature
import com.fenvetro.dxsp.type.getParamSignature

typealias FullName = String

data class ShellModuleElement(
    val fullName: FullName,
    val constant: ShellElement.Const? = null,
    val scripts: Map<FunParamSignature, ShellElement.Script> = emptyMap(),
    val declaredType: ShellElement.Type? = null
) {
    val moduleName: ModuleName
    val simpleName: SimpleName

    init {
        // Destructures the pair returned by splitFullName, so both derived names are fixed when
        // the instance is constructed.
        val (m, s) = splitFullName(fullName)
        moduleName = m
        simpleName = s
    }

    /**
     * Visits the constant first, then the scripts in the map's iteration order, then the declared
     * type, and skips absent ones.
     */
    fun exportMeta(collectMeta: (ScriptElementMeta) -> Unit) {
        constant?.let { collectMeta(it) }
        scripts.forEach { collectMeta(it.value) }
        declaredType?.let { collectMeta(it) }
    }

    /**
     * Each list is newly created and mutable, with zero or one constant and type. Scripts dropped
     * as clashes in toModuleElement are not in the map, so they do not come back here.
     */
    internal fun toGroup(): ShellElementGroup {
        return ShellElementGroup(
            constant?.let { mutableListOf(it) } ?: mutableListOf(),
            scripts.values.toMutableList(),
            declaredType?.let { mutableListOf(it) } ?: mutableListOf()
        )
    }

    companion object {
        fun ShellElementGroup.toModuleElement(fullName: FullName): Report<ShellModuleElement> {
            val errors = ArrayList<ScriptError>()

            val constant = when (consts.size) {
                0 -> null
                // A single constant with the wrong full name throws from checkFullName instead of
                // adding to errors.
                1 -> consts.first().also { checkFullName(fullName, it) }
                else -> {
                    // Every duplicate gets its own error at its own region, so two constants give
                    // two errors, and the first one is still kept.
                    consts.forEach {
                        checkFullName(fullName, it)
                        errors += scriptError(it.region, "multiple const values have the same full-name: ${it.fullName}")
                    }
                    consts.first()
                }
            }

            val declaredType = when (types.size) {
                0 -> null
                1 -> types.first().also { checkFullName(fullName, it) }
                else -> {
                    types.forEach {
                        checkFullName(fullName, it)
                        errors += scriptError(it.region, "multiple declared types have the same full-name: ${it.fullName}")
                    }
                    types.first()
                }
            }

            // LinkedHashMap keeps the scripts in the order they were first seen.
            val scriptMap = LinkedHashMap<FunParamSignature, ShellElement.Script>()
            scripts.forEach {
                checkFullName(fullName, it)

                val funParamSignature = it.scriptClass.type.getParamSignature()
                val curScript = scriptMap[funParamSignature]
                // The first script for a signature is kept, and later ones are reported but not
                // stored.
                if (curScript == null) {
                    scriptMap[funParamSignature] = it
                } else {
                    // Each clash adds two errors, one at each script's region, and each lists the
                    // other script's type first. Three scripts with one signature give four
                    // errors, because the second and third each clash with the first.
                    errors += scriptError(
                        it.scriptClass.region,
                        "function is clashing with another:" +
                            "\n\t${curScript.scriptClass.namedType}" +
                            "\n\t${it.scriptClass.namedType}"
                    )
                    errors += scriptError(
                        curScript.scriptClass.region,
                        "function is clashing with another:" +
                            "\n\t${it.scriptClass.namedType}" +
                            "\n\t${curScript.scriptClass.namedType}"
                    )
                }
            }

            val e = ShellModuleElement(
                fullName, constant, scriptMap,
                declaredType
            )

            // The element is returned together with any collected errors, and the list is empty
            // when nothing conflicts.
            return Report.of(e, errors)
        }

        /**
         * A mismatch aborts with IllegalStateException from error() instead of being added to the
         * Report.
         */
        private fun checkFullName(expectedFullName: FullName, elem: ShellElement) {
            if (expectedFullName != elem.fullName) {
                // This when has no else branch, so a new ShellElement subtype needs a case here.
                val desc = when (elem) {
                    is ShellElement.Const -> "const value"
                    is ShellElement.Script -> "script"
                    is ShellElement.Type -> "declared type"
                }
                error(
                    "$desc has unexpected full-name name: " +
                        "got ${elem.fullName}," +
                        " expected: $expectedFullName @ ${elem.region}"
                )
            }
        }
    }
}
