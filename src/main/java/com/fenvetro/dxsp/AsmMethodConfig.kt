/*
 * Method hook whose invocation does nothing to the given MethodWriterWrapper.
 */
package com.fenvetro.dxsp

internal object AsmMethodConfig : (MethodWriterWrapper) -> Unit {
  override operator fun invoke(writer: MethodWriterWrapper) {}
}
