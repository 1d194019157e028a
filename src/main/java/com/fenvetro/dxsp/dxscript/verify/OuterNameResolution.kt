package com.fenvetro.dxsp.dxscript.verify

import com.fenvetro.dxsp.ShellElement

/**
 * Represents resolved declaration candidates in a static-dependency chain.
 *
 * @param consts resolved [ShellElement.Const] dependencies in static chains.
 * @param types  resolved [ShellElement.Type] dependencies in static chains.
 * @param funKeys resolved [FunKey] dependencies in static chains.
 * @param pendingFullNames unresolved static-dependency chains to retry later.
 */
data class OuterNameResolution(
    val consts: List<ShellElement.Const> = emptyList(),
    val types: List<ShellElement.Type> = emptyList(),
    val funKeys: Set<FunKey> = emptySet(),
    val pendingFullNames: Set<String> = emptySet(),
) {
    /**
     * True when any const, type or function key was found; pending names alone do not count as
     * resolved.
     */
    fun hasResolved(): Boolean = consts.isNotEmpty() || types.isNotEmpty() || funKeys.isNotEmpty()

    /**
     * Indicates whether this resolution still has unresolved names to retry later.
     */
    fun hasPending(): Boolean = pendingFullNames.isNotEmpty()
}
