/*
 * Inline list iteration helpers. Random-access lists are walked by index so that no iterator is
 * created, and other lists fall back to ordinary iteration. The zipped variant always indexes both
 * lists.
 */
package com.fenvetro.dxsp.ext

import java.util.RandomAccess
import kotlin.math.min

internal inline fun <T> List<T>.forEachByIndex(action: (T) -> Unit) {
    if (this is RandomAccess) {
        for (i in 0 until size) action(get(i))
    } else {
        for (e in this) action(e)
    }
}

internal inline fun <T> List<T>.allByIndex(predicate: (T) -> Boolean): Boolean {
    if (this is RandomAccess) {
        for (i in 0 until size) {
            if (!predicate.invoke(get(i))) {
                return false
            }
        }
    } else {
        for (e in this) {
            if (!predicate.invoke(e)) {
                return false
            }
        }
    }
    return true
}

internal inline fun <T> List<T>.forEachZippedByIndex(other: List<T>, action: (T, T) -> Unit) {
    // Stops at the shorter list: sizes 3 and 5 give pairs for indices 0 to 2 only.
    val size = min(this.size, other.size)
    for (i in 0 until size) {
        val e1 = get(i)
        val e2 = other[i]
        action(e1, e2)
    }
}
