/*
 * Convenience extensions over the public API. They cover a recursive walk that gathers result
 * series from a record tree, and reified overloads that forward to the Class-based registration
 * and lookup methods of Shell and Shell.Builder. They also add an index operator for enum values
 * and a combiner that merges many reports into one.
 */
package com.fenvetro.dxsp

import com.fenvetro.dxsp.type.ClassType
import com.fenvetro.dxsp.type.EnumType

/**
 * Collects plain [ResultSeries] contained recursively in the current result record.
 */
fun Process.collectResultSeries(): List<ResultSeries> {
    val acc = ArrayList<ResultSeries>()
    collectResultSeries(this.result, acc)
    return acc
}

/**
 * Depth-first walk: a record with a series is a leaf and its fields are not visited, otherwise
 * each field is searched in order, so series keep field order.
 */
private fun collectResultSeries(resultRecord: ResultRecord, acc: MutableCollection<ResultSeries>) {
    val series = resultRecord.series
    if (series != null) {
        acc.add(series)
    } else {
        for (field in resultRecord.fields) {
            collectResultSeries(field, acc)
        }
    }
}

/**
 * Each reified overload passes T::class.java to the matching Class-based method.
 */
inline fun <reified T : Enum<*>> Shell.Builder.addEnumType(): Shell.Builder =
    addEnumType(T::class.java)

inline fun <reified T : Enum<*>> Shell.Builder.addEnumType(fullName: String): Shell.Builder =
    addEnumType(fullName, T::class.java)

inline fun <reified T : Enum<*>> Shell.Builder.addAndGetEnumType(fullName: String): EnumType =
    addAndGetEnumType(fullName, T::class.java)

inline fun <reified T : Enum<*>> Shell.getEnumType(): EnumType =
    getEnumType(T::class.java)

inline fun <reified T : Enum<*>> Shell.Builder.getEnumType(): EnumType =
    getEnumType(T::class.java)

inline fun <reified T : Enum<*>> Shell.Builder.addAndGetEnumType(): EnumType =
    addAndGetEnumType(T::class.java)

inline fun <reified T> Shell.Builder.addClassType(): Shell.Builder where T : Any =
    addClassType(T::class.java)

inline fun <reified T> Shell.Builder.addClassType(fullName: String): Shell.Builder where T : Any =
    addClassType(fullName, T::class.java)

inline fun <reified T> Shell.Builder.addAndGetClassType(fullName: String): ClassType where T : Any =
    addAndGetClassType(fullName, T::class.java)

inline fun <reified T> Shell.getClassType(): ClassType where T : Any =
    getClassType(T::class.java)

inline fun <reified T> Shell.Builder.getClassType(): ClassType where T : Any =
    getClassType(T::class.java)

inline fun <reified T> Shell.Builder.addAndGetClassType(): ClassType where T : Any =
    addAndGetClassType(T::class.java)

/**
 * Delegates to getEnumValueOrNull, so enumType["NAME"] yields a nullable Enum.
 */
inline operator fun EnumType.get(name: String): Enum<*>? = getEnumValueOrNull(name)

fun <T> Iterable<Report<out T>>.lift(): Report<List<T>> {
    val errors = ArrayList<ScriptError>()
    val values = ArrayList<T>()
    // Errors from every report are kept, but only reports with a non-null value add to the list,
    // e.g. three reports with one missing value give a two-item list plus all errors.
    forEach { report ->
        errors += report.errors
        report.valueOrNull?.let { value ->
            values += value
        }
    }
    return Report.of(values, errors)
}
