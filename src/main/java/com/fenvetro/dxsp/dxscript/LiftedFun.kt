/*
 * Bundles a function's DIR statements with symbol sets and maps for its outputs, attributes,
 * recursive and deferred-initialized definitions, and dependencies. Two private maps are read only
 * through lookups that throw on missing keys.
 */
package com.fenvetro.dxsp.dxscript

import com.fenvetro.dxsp.ScriptClassImpl
import com.fenvetro.dxsp.ScriptMetaImpl
import com.fenvetro.dxsp.Symbol
import com.fenvetro.dxsp.dxscript.dir.DirContext
import com.fenvetro.dxsp.dxscript.dir.DirStmt
import com.fenvetro.dxsp.dxscript.verify.TypeInfo
import com.fenvetro.dxsp.type.ValueType

/** A function realized using DIR representation. */
data class LiftedFun(
    val meta: ScriptMetaImpl,
    val statements: List<DirStmt<DirContext>>,
    val defaultOutputDefSymbol: Symbol?,
    val outputDefSymbols: List<Symbol>,
    val attributeDefSymbols: List<Symbol>,
    val recursiveDefSymbols: Set<Symbol>,
    val deferredIniDefSymbols: Set<Symbol>,
    val depFunByUseSymbol: Map<Symbol, ScriptClassImpl>,
    private val defSymbolByIniSymbol: Map<Symbol, Symbol>,
    private val defTypeByDefSymbol: Map<Symbol, TypeInfo>
) {
    /**
     * Throws IllegalStateException when iniSymbol has no mapped def-symbol, never returning null.
     */
    fun getDefSymbolByIniSymbol(iniSymbol: Symbol): Symbol =
        defSymbolByIniSymbol[iniSymbol] ?: error("missing def-symbol for ini-symbol: $iniSymbol")

    /**
     * Returns only the valueType of the stored TypeInfo; an unknown def-symbol also throws
     * IllegalStateException.
     */
    fun getDeclarationType(defSymbol: Symbol): ValueType =
        defTypeByDefSymbol[defSymbol]?.valueType ?: error("missing declaration type for def-symbol: $defSymbol")
}
