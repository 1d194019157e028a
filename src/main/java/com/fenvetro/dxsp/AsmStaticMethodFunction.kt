/*
 * A method-writer callback that does nothing, emitting no bytecode when invoked.
 */
package com.fenvetro.dxsp

internal object AsmStaticMethodFunction : (MethodWriterWrapper) -> Unit {
    override operator fun invoke(m: MethodWriterWrapper) = Unit
}
