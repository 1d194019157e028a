/*
 * Maps a MethodParam to the class name of its ASM type, for example int or java.lang.String.
 */
package com.fenvetro.dxsp

internal object AsmParamClassNameMapper: (MethodParam) -> CharSequence {
  override operator fun invoke(it: MethodParam): CharSequence = it.type.className
}
