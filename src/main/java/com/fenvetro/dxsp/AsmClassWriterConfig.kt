/*
 * Class-writer hook that does nothing with the ClassWriterWrapper it is given.
 */
package com.fenvetro.dxsp

internal object AsmClassWriterConfig : (ClassWriterWrapper) -> Unit {
  override operator fun invoke(writer: ClassWriterWrapper) {
    // do nothing
  }
}
