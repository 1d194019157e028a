package com.fenvetro.dxsp

import com.fenvetro.dxsp.source.SourceCodeRegion
import com.fenvetro.dxsp.type.ValueType

/**
 * Values that are used at initialization time.
 */
sealed class IniValue {
    /**
     * Get the [ValueType] of this value.
     */
    abstract val type: ValueType

    /**
     * The region in the source code, from which this value was originated.
     */
    abstract val region: SourceCodeRegion

    /**
     * Returns true if this value is a constant.
     */
    abstract val isConst: Boolean

    /**
     * Fork this value within the given [forkContext].
     */
    abstract fun fork(forkContext: ForkContextImpl): IniValue

    /**
     * Returns the unwrapped value; by default the value itself.
     */
    open val unpacked: IniValue
        get() = this

    /**
     * Returns `true` when a value does not refer to uninitialized [series](Series).
     */
    abstract val isInitialized: Boolean
}
