/*
 * Holds a function's compilation outcome: an optional value and signature, the names of pending
 * dependencies and a flag for errored dependencies.
 */
package com.fenvetro.dxsp

import com.fenvetro.dxsp.type.FunParamSignature

data class FunCompilationResult<T>(
    val value: T? = null,
    val paramSignature: FunParamSignature? = null,
    val pendingFullNames: Set<String> = emptySet(),
    val hasErroredDependencies: Boolean = false,
)
