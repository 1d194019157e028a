/*
 * A method-writer callback that does nothing, emitting no bytecode.
 */
package com.fenvetro.dxsp

internal object AsmOverrideWriterFunction : (MethodWriterWrapper) -> Unit {
    override operator fun invoke(m: MethodWriterWrapper) = Unit
}
