/*
 * Holds either a ready value or the set of full names it still waits on; `of` picks `Value` only
 * when that set is empty.
 */
package com.fenvetro.dxsp.dxscript.verify

sealed class Pendable<out T> {

    class Pending<out T>(
        val pendingFullNames: Set<String> = emptySet()
    ) : Pendable<T>() {
    }

    data class Value<out T>(val value: T) : Pendable<T>()

    companion object {

        fun <T : Any> of(value: T, pendingFullNames: Set<String> = emptySet()) =
            if (pendingFullNames.isEmpty()) Value(value) else Pending(pendingFullNames)
    }
}
