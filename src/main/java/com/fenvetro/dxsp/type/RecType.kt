/*
 * Describes a record type as ordered fields, found by index or by an optional name.
 */
package com.fenvetro.dxsp.type

interface RecType : ValueType {
    val fields: List<Field>

    fun getField(fieldIndex: Int): Field
    fun getField(fieldName: String): Field?

    interface Field {
        val name: String?
    }
}
