package com.fenvetro.dxsp.dxscript.verify

import com.fenvetro.dxsp.Symbol
import com.fenvetro.dxsp.dxscript.dir.DirContext

/**
 * Context that is used by the verifier.
 */
interface VerifierContext {
    /**
     * The corresponding compilation context.
     */
    val compilationContext: CompilationContext

    /**
     * Resolve upper local symbol by its [Symbol.fullName]. Returns `null` if the corresponding symbol does not exist
     * or does not have the corresponding expectation.
     */
    fun resolveLocal(useSymbol: Symbol, requireFunction: Boolean): LocalSymbol?

    /**
     * Creates an empty `@Default` [DirContext].
     * @see DefaultAnnotationDir
     */
    fun createDefaultAnnotation(): DirContext
}
