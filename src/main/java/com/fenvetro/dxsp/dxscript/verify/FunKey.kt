/*
 * Identifies a callable function either by a global shell key, whose parameter signature it
 * forwards, or by a file-local name with its own signature.
 */
package com.fenvetro.dxsp.dxscript.verify

import com.fenvetro.dxsp.ShellFunKey
import com.fenvetro.dxsp.type.FunParamSignature

sealed class FunKey {

  abstract val paramSignature: FunParamSignature

  data class Global(val globalKey: ShellFunKey) : FunKey() {
    override val paramSignature: FunParamSignature
      get() = globalKey.paramSignature
  }

  data class FileLocal(val name: String, override val paramSignature: FunParamSignature) : FunKey()
}
