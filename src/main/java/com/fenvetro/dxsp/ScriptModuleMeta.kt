/*
 * Lists the element metadata of one script module under its module name.
 */
package com.fenvetro.dxsp

interface ScriptModuleMeta {
    val moduleName: ModuleName
    val elements: List<ScriptElementMeta>
}
