package com.fenvetro.dxsp.dxscript.verify

import com.fenvetro.dxsp.Symbol
import com.fenvetro.dxsp.source.SourceCodeRegion

data class SymbolIni(
    val iniSymbol: Symbol,
    val def: SymbolDef,
    val inferredType: TypeInfo?,
    // A region of the value in entity's INI section.
    val valueRegion: SourceCodeRegion,
    // True for symbol bindings produced by the DEFAULT clause handling
    val isDefaultClause: Boolean = false,
) {
    val defSymbol get() = def.defSymbol

    /**
     * Equality and hash use only iniSymbol, so two bindings of the same INI symbol match even when
     * def, inferred type, region or default flag differ.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Exact class check, so an instance of another class never equals a SymbolIni.
        if (javaClass != other?.javaClass) return false
        other as SymbolIni
        return iniSymbol == other.iniSymbol
    }

    override fun hashCode(): Int {
        return iniSymbol.hashCode()
    }
}
