/*
 * Constructor-writer hook; invoking it leaves the given MethodWriterWrapper unchanged.
 */
package com.fenvetro.dxsp

internal object AsmConstructorWriterConfig : (MethodWriterWrapper) -> Unit {
  override operator fun invoke(writer: MethodWriterWrapper) {
    // do nothing
  }
}
