package com.fenvetro.dxsp.dxscript.dir

import com.fenvetro.dxsp.Symbol
import com.fenvetro.dxsp.source.SourceCodeRegion

/**
 * Function statement.
 *
 * ```dxscript
 * // Documentation
 * name(arg1, arg2...) := arg2 + 1;
 * ```
 */
data class DirFun<A>(
    /**
     * Full name of the module to which this fun belongs.
     */
    val moduleName: String,
    /**
     * Declaration symbol.
     */
    val symbol: Symbol,
    /**
     * Statements this statement consists of.
     */
    val stmts: List<DirStmt<A>>,
    /**
     * Function snippets docs.
     */
    val doc: String? = null
) {
    /**
     * Function's region, taken from its declaration symbol.
     */
    val region: SourceCodeRegion = symbol.region
}
