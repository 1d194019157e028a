package com.fenvetro.dxsp

/**
 * A comparison between [left] and [right] values, with [op] operation.
 */
data class MethodValueComparison(val left: MethodValue, val op: MethodValueCompareOp, val right: MethodValue)
