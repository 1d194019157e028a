package com.fenvetro.dxsp

import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type as ReflectType

/**
 * A function to convert [java.lang.reflect.Type] to Java [Class]: parameterized types become their raw class,
 * anything else that is not a class becomes [Any].
 */
internal tailrec fun ReflectType.erase(): Class<*> = when (this) {
    is Class<*> -> this
    is ParameterizedType -> rawType.erase()
    else -> Any::class.java
}
