package com.fenvetro.dxsp.dxscript.verify

import com.fenvetro.dxsp.Symbol

/**
 * Definition of a variable, such as `myVar` in
 *
 * ```
 * let myVar =
 *     1 + 1
 * ```
 *
 * 1. [defSymbol]: the defined symbol `myVar`.
 *
 * 2. [explicitType]: if `myVar` was annotated with a type, for example `myVar : Int`, it is present here otherwise
 *    `null`.
 */
data class SymbolDef(val defSymbol: Symbol, val explicitType: Pendable<TypeInfo>? = null)
