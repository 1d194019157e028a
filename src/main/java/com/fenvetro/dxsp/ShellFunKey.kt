/*
 * Keys a function by full name and parameter signature, with value equality.
 */
package com.fenvetro.dxsp

import com.fenvetro.dxsp.type.FunParamSignature

data class ShellFunKey(
    val fullName: String,
    val paramSignature: FunParamSignature
)
