/*
 * Appends values joined by a separator, wrapping them in a prefix and postfix only when at least
 * one value exists.
 */
package com.fenvetro.dxsp.util

internal inline fun <T> StringBuilder.appendJoining(
    values: Iterable<T>,
    separator: String = ", ",
    prefix: String = "",
    postfix: String = "",
    appendValue: StringBuilder.(value: T) -> Unit = { append(it) },
): StringBuilder = apply {
    var isEmpty = true
    for (value in values) {
        // For values [1, 2] with prefix "[", the first value gets "[" and the second gets ", ".
        append(if (isEmpty) prefix else separator)
        appendValue(this, value)
        isEmpty = false
    }
    // An empty iterable appends nothing at all.
    if (!isEmpty) {
        append(postfix)
    }
}
