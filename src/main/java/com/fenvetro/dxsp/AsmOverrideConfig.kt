/*
 * Override hook; invoking it does nothing to the given MethodWriterWrapper.
 */
package com.fenvetro.dxsp

internal object AsmOverrideConfig : (MethodWriterWrapper) -> Unit {
  override operator fun invoke(writer: MethodWriterWrapper) {}
}
