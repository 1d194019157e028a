/*
 * Emits an interface call to a property's getter: the receiver, then the given arguments, then
 * invokeInterface, with no check for a void receiver.
 */
package com.fenvetro.dxsp

import kotlin.reflect.KProperty
import org.objectweb.asm.Type

class AsmInterfacePropertyInvoker(val wrapper: MethodWriterWrapper, val receiver: MethodValue, val prop: KProperty<*>, val values: Array<out MethodValue>, val popResult: Boolean): () -> Type {
  override operator fun invoke(): Type {
    // The getter, not the property itself, supplies the method that is called.
    val m = getterToMethod(prop.getter)
    val on = wrapper.asmLoadValue(receiver)
    val hasRet = m.returnType != Type.VOID_TYPE
    with(wrapper) {
      asmLoadArgs(*values)
      genAdapter.invokeInterface(on, m)
      if (popResult && hasRet)
          genAdapter.pop()
    }
    return if (hasRet && !popResult) m.returnType else Type.VOID_TYPE
  }


}
