/*
 * Declares a typed key-value store in which each Key fixes its value type.
 */
package com.fenvetro.dxsp.dxscript.dir

interface DirContext {
    operator fun <E> get(key: Key<E>): E?
    operator fun <E> set(key: Key<E>, value: E?)

    interface Key<E>
}
