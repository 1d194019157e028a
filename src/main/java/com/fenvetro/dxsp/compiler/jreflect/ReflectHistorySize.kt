/*
 * Describes a history size given either as a fixed number or by naming a parameter.
 */
package com.fenvetro.dxsp.compiler.jreflect

sealed class ReflectHistorySize {
    /**
     * Const yields its decimal digits, for example 20 gives "20", and Param yields the raw name.
     */
    abstract fun encode(): String

    data class Const(
        val value: Int
    ) : ReflectHistorySize() {
        override fun encode(): String = value.toString()
    }

    data class Param(
        val fromParam: String
    ) : ReflectHistorySize() {
        override fun encode(): String = fromParam
    }
}
