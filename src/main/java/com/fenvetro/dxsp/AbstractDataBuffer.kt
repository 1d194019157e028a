/*
 * Base for DataBuffer implementations in which every typed getter and setter throws
 * UnsupportedOperationException, so a subclass overrides only the accessors for the kind of value
 * it stores.
 */
package com.fenvetro.dxsp

/**
 * Common implementation of [DataBuffer] methods.
 */
abstract class AbstractDataBuffer() : DataBuffer {
    /**
     * The offset is ignored here, so an accessor a subclass did not override fails only when it is
     * called at runtime.
     */
    override fun getValue(offset: Int): Any? = throw UnsupportedOperationException("Unable to get value as any")
    override fun setCurrentValue(value: Any?) {
        throw UnsupportedOperationException("Unable to set value from any")
    }

    override fun getValueAsBool(offset: Int): Boolean = throw UnsupportedOperationException("Unable to get value as boolean")
    override fun setCurrentValueFromBoolean(value: Boolean) {
        throw UnsupportedOperationException("Unable to set value from boolean")
    }

    override fun getValueAsDouble(offset: Int): Double = throw UnsupportedOperationException("Unable to get value as number")
    override fun setCurrentValueAsDouble(value: Double) {
        throw UnsupportedOperationException("Unable to set value from number")
    }

}
