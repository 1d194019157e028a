/*
 * Describes a function type by its ordered parameters, found by index or by their optional names.
 */
package com.fenvetro.dxsp.type

interface FunType : ValueType {
    val params: List<Param>

    fun getParam(paramName: String): Param?
    fun getParam(paramIndex: Int): Param

    interface Param {
        val index: Int
        val type: ValueType
        val isConst: Boolean
        val isOptional: Boolean
        val name: String?
    }
}
