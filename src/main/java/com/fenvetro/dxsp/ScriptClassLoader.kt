package com.fenvetro.dxsp

import java.util.concurrent.ConcurrentHashMap

/**
 * Defines the generated script classes; classes defined here find each other by name.
 */
class ScriptClassLoader(parent: ClassLoader) : ClassLoader(parent) {
    /**
     * merge on a ConcurrentHashMap is atomic, so parallel calls never get the same count for one
     * name.
     */
    private val sameNameClassCounts = ConcurrentHashMap<String, Int>()

    // 1 for the first class of a name, 2 for the second, ...
    fun incrementAndGetSameNameClassCount(name: String): Int = sameNameClassCounts.merge(name, 1, Int::plus)!!

    /**
     * A binary name can be defined only once per loader; a second definition throws LinkageError.
     */
    fun defineClassWithBaseName(binaryName: String, bytes: ByteArray): Class<*> = defineClass(binaryName, bytes, 0, bytes.size)
}
