package com.fenvetro.dxsp

import com.fenvetro.dxsp.type.ValueType

/**
 * A result of a process: a record of fields, or a single [series].
 */
interface ResultRecord {
    /**
     * The dot-joined field path, empty for the root.
     */
    val generatedName: String
    val type: ValueType
    val fields: List<ResultRecord>
    /**
     * This is non-null when the result is a single series rather than a record of fields.
     */
    val series: ResultSeries?
    val prefetch: Int

    fun isConst(): Boolean

    fun isValueAvailable(): Boolean
}
