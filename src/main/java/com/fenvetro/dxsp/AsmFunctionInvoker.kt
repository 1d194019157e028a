/*
 * Emits a virtual call to a Kotlin function: the receiver goes on the stack first, then the
 * arguments, then invokeVirtual on the receiver's loaded type, with a non-void result popped when
 * popResult is set.
 */
package com.fenvetro.dxsp

import kotlin.reflect.KFunction
import org.objectweb.asm.Type

class AsmFunctionInvoker(val wrapper: MethodWriterWrapper, val receiver: MethodValue, val func: KFunction<*>, val values: Array<out MethodValue>, val popResult: Boolean): () -> Type {
  override operator fun invoke(): Type {
    val m = funToMethod(func)
    val on = wrapper.asmLoadValue(receiver)
    // A void load pushes no object for the call to act on.
    if (on == Type.VOID_TYPE) throw IllegalArgumentException("Cannot invoke method on void")
    val hasRet = m.returnType != Type.VOID_TYPE
    with(wrapper) {
      asmLoadArgs(*values)
      genAdapter.invokeVirtual(on, m)
      if (popResult && hasRet)
        genAdapter.pop()
    }
    // Reports what stays on the stack: the return type only if a value was produced and kept,
    // otherwise VOID.
    return if (hasRet && !popResult) m.returnType else Type.VOID_TYPE
  }
}
