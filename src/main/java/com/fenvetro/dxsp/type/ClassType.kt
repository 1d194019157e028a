package com.fenvetro.dxsp.type

/**
 * A Java class known to scripts under [fullName].
 */
interface ClassType : ValueType {
    val fullName: String
    /**
     * The Java class that carries values of this type at run time.
     */
    val backingClass: Class<*>
}
