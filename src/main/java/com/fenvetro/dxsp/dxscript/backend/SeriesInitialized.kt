/*
 * Reads and writes the isInitialized flag of a series through plain get and set functions instead
 * of invoke.
 */
package com.fenvetro.dxsp.dxscript.backend

import com.fenvetro.dxsp.Series

internal object SeriesInitialized {
    fun get(receiver: Series): Boolean {
        return receiver.isInitialized
    }

    fun set(receiver: Series, value: Boolean) {
        receiver.isInitialized = value
    }
}
