package com.fenvetro.dxsp.dxscript.verify

/**
 * Represents a resolved symbol in the local scope context.
 */
data class LocalSymbol(
    val def: SymbolDef,
    val ini: SymbolIni? = null
)
