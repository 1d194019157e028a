/*
 * Value-compared record of two indexes and an ASM type for a parameter.
 */
package com.fenvetro.dxsp

import org.objectweb.asm.Type

data class MethodParamInfo(
    val index: Int,
    val localIndex: Int,
    val type: Type
)
