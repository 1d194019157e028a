/*
 * Emits an interface call: it loads the receiver, then the arguments, then calls invokeInterface,
 * and pops a non-void result when popResult is set.
 */
package com.fenvetro.dxsp

import kotlin.reflect.KFunction
import org.objectweb.asm.Type

class AsmInterfaceMethodInvoker(val wrapper: MethodWriterWrapper, val receiver: MethodValue, val func: KFunction<*>, val values: Array<out MethodValue>, val popResult: Boolean): () -> Type {
  override operator fun invoke(): Type {
    val m = funToMethod(func)
    val on = wrapper.asmLoadValue(receiver)
    val hasRet = m.returnType != Type.VOID_TYPE
    with (wrapper) {
      asmLoadArgs(*values)
      genAdapter.invokeInterface(on, m)
      if (popResult && hasRet)
          genAdapter.pop()
    }
    // Reports what stays on the stack: the return type if the value was kept, otherwise VOID.
    return if (hasRet && !popResult) m.returnType else Type.VOID_TYPE
  }
}
