/*
 * Holds operator name constants grouped by kind, and a String extension that is true only for the
 * exact, case-sensitive text "out".
 */
package com.fenvetro.dxsp.dxscript

const val OP_SHIFT = "shift"

const val OP_UNARY_PLUS = "unaryPlus"
const val OP_UNARY_MINUS = "unaryMinus"
const val OP_NOT = "not"

const val OP_MUL = "times"
const val OP_DIV = "div"
const val OP_REM = "mod"

const val OP_ADD = "plus"
const val OP_SUB = "minus"

const val OP_LT = "lessThan"
const val OP_GT = "greaterThan"
/**
 * The less-or-equal and greater-or-equal names are worded as negated comparisons.
 */
const val OP_LE = "notGreaterThan"
const val OP_GE = "notLessThan"

const val OP_EQ = "equals"

// extensions

val String.isDefaultOut: Boolean get() = this == "out"
