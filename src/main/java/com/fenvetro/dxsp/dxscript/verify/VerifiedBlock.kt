package com.fenvetro.dxsp.dxscript.verify

import com.fenvetro.dxsp.Symbol
import com.fenvetro.dxsp.dxscript.dir.DirContext

/**
 * Context of verified [BlockDir].
 */
class VerifiedBlock(
    /**
     * The set of all symbols (top-level data and function definitions) that
     * were fully or partially initialized (assigned with `var.ini`) in that block.
     * The purpose of the [iniDefSymbols] is to find a set of all symbols that are definitely
     * initialized due to the order of block evaluations.
     * Note, that in all builtin control-flow calls, like `run`, `if`, `when`, and `loop` the
     * initializers of top-level symbols are executed in the order of definitions.
     * Note, that the subsequent semantics may change depending on the call/expression type, because
     * the only top-level definitions from the first-branch/parallel-branch/first-iteration
     * cannot propagate the effects of initialization of top-level symbols to the outer block.
     * So, the initialized symbols of these blocks are only relevant to its subsequent definitions,
     * while all the initialized symbols the other kind of blocks (non-pure) propagated to the
     * initialized symbols context of their parent block.
     */
    val iniDefSymbols: Set<Symbol>
) {
    /**
     * The companion is the key that stores a VerifiedBlock in a DirContext. Read it through
     * verifiedBlock, which fails when none is set, or through verifiedBlockOrNull, which returns
     * null.
     */
    companion object Key : DirContext.Key<VerifiedBlock>
}
