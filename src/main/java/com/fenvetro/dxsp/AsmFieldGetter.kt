/*
 * Emits a field read on the value asmThisPusher loads, with that load's reported type as the
 * owner, then returns the field type.
 */
package com.fenvetro.dxsp

import org.objectweb.asm.Type

class AsmFieldGetter(val wrapper: MethodWriterWrapper, val fieldName: String, val fieldType: Type): () -> Type {
  override operator fun invoke(): Type {
    with (wrapper) {
      val on = asmLoadValue(asmThisPusher)
      genAdapter.getField(on, fieldName, fieldType)
    }
    return fieldType
  }
}
