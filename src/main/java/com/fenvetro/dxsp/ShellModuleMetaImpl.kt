/*
 * Plain holder that pairs a module name with its element metadata, which defaults to empty.
 */
package com.fenvetro.dxsp

class ShellModuleMetaImpl(
    override val moduleName: ModuleName,
    override val elements: List<ScriptElementMeta> = emptyList()
) : ScriptModuleMeta {
    override fun toString(): String = "ScriptModuleMetaImpl($moduleName)"
}
