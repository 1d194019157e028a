/*
 * Bundles what checking yields for one script function: its metadata, its statements, its default
 * and other output definition symbols, its attribute definition symbols, the dependency class for
 * each use symbol, and the type of each definition symbol.
 */
package com.fenvetro.dxsp.dxscript

import com.fenvetro.dxsp.ScriptClassImpl
import com.fenvetro.dxsp.ScriptMetaImpl
import com.fenvetro.dxsp.Symbol
import com.fenvetro.dxsp.dxscript.dir.DirContext
import com.fenvetro.dxsp.dxscript.dir.DirStmt
import com.fenvetro.dxsp.dxscript.verify.TypeInfo

/**
 * As a data class, equality and hashCode compare every field, the lists and maps included.
 */
data class CheckedFun(
        val meta: ScriptMetaImpl,
        val stmts: List<DirStmt<DirContext>>,
        val defaultOutDefSymbol: Symbol?,
        val outputDefSymbols: List<Symbol>,
        val attributeDefSymbols: List<Symbol>,
        val depFunByUseSymbol: Map<Symbol, ScriptClassImpl>,
        /** INI declarations to their corresponding def statements */
        val defSymbolByIniSymbol: Map<Symbol, Symbol>,
        val defTypeByDefSymbol: Map<Symbol, TypeInfo>,
)
