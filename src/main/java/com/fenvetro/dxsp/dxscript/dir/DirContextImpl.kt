/*
 * Stores context values in a single map. Setting a null value removes the entry instead of storing
 * it, so get returns null both for absent keys and for cleared ones.
 */
package com.fenvetro.dxsp.dxscript.dir

class DirContextImpl : DirContext {
    private val container: MutableMap<DirContext.Key<*>, Any> = mutableMapOf()

    override fun <E> get(key: DirContext.Key<E>): E? {
        // The cast is unchecked and relies on set having stored a value of type E under this key.
        @Suppress("UNCHECKED_CAST")
        return container[key] as E?
    }

    override fun <E> set(key: DirContext.Key<E>, value: E?) {
        if (value == null) {
            container.remove(key)
        } else {
            container[key] = value
        }
    }

    override fun toString(): String {
        return buildString {
            append("DirContextImpl{")
            append('\n')
            for ((key, value) in container) {
                append(key).append(": ")
                // Indents continuation lines of multi-line values so they stay nested under their
                // key.
                append(value.toString().replace("\n", "\n\t"))
                append('\n')
            }
            append("}")
        }
    }
}
