/*
 * Collects shell elements into three mutable lists, one per variant, and accepts whole groups or
 * single elements. Adding always appends, so duplicates are kept and order follows insertion.
 */
package com.fenvetro.dxsp

class ShellElementGroup(
    val consts: MutableList<ShellElement.Const> = mutableListOf(),
    val scripts: MutableList<ShellElement.Script> = mutableListOf(),
    val types: MutableList<ShellElement.Type> = mutableListOf()
) {
    fun isEmpty() = consts.isEmpty() && scripts.isEmpty() && types.isEmpty()

    /**
     * Appends the other group's entries; the lists stay separate, but the element objects are
     * shared.
     */
    fun add(other: ShellElementGroup) {
        consts.addAll(other.consts)
        scripts.addAll(other.scripts)
        types.addAll(other.types)
    }

    fun add(other: ShellModuleElement) {
        add(other.toGroup())
    }

    fun add(element: ShellElement) {
        when (element) {
            is ShellElement.Const -> consts.add(element)
            is ShellElement.Script -> scripts.add(element)
            is ShellElement.Type -> types.add(element)
        }
    }
}
