package com.fenvetro.dxsp.compiler.jreflect

import com.fenvetro.dxsp.type.ValueType
import org.objectweb.asm.Type

/**
 * Metadata for a single parameter.
 */
data class ReflectParamMeta(
    val explicitName: String?,
    val valueType: ValueType,
    val backingClass: Class<*>?,
    var size: ReflectHistorySize?,
    val docString: String?,
    val sourceClass: Class<*>,
    val targetAsmType: Type,
)
