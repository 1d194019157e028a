/*
 * Emits a numeric conversion: it loads the value, casts it from its loaded type to the target
 * type, and returns the target type.
 */
package com.fenvetro.dxsp

import org.objectweb.asm.Type

class AsmNumCaster(val wrapper: MethodWriterWrapper, val value: MethodValue, val to: Type): () -> Type {
  override operator fun invoke(): Type {
    val fromType = wrapper.asmLoadValue(value)
    wrapper.genAdapter.cast(fromType, to)
    return to
  }
}
