/*
 * Method-writer hook that leaves the given MethodWriterWrapper unchanged.
 */
package com.fenvetro.dxsp

internal object AsmMethodWriterConfig : (MethodWriterWrapper) -> Unit {
  override operator fun invoke(writer: MethodWriterWrapper) {
    // do nothing
  }
}
