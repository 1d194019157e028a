/*
 * Pairs a method parameter's name with its ASM type, compared by value.
 */
package com.fenvetro.dxsp

import org.objectweb.asm.Type

data class MethodParam(
    val name: String,
    val type: Type
)
