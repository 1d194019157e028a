package com.fenvetro.dxsp.type

import com.fenvetro.dxsp.englishOrd

/**
 * The parameters of a function as overloads are told apart by: equal signatures are equal keys.
 */
data class FunParamSignature(val params: List<Param>) {
    /**
     * Renders the param list, e.g. `(x: number, n: const number =)`.
     */
    val typeDescriptor: String get() = params.joinToString(prefix = "(", postfix = ")")

    data class Param(
        val index: Int,
        val name: String?,
        val type: ValueType,
        val isConst: Boolean,
        val isOptional: Boolean
    ) {
        val textDescription: String get() = "${englishOrd(index + 1)} parameter" + (if (name != null) " `$name`" else "")

        override fun toString(): String = buildString {
            if (name != null) append(name).append(": ")
            if (isConst && !type.isFun) append("const ")
            append(type.typeName)
            if (isOptional) append(" =")
        }
    }
}

/**
 * Copies each parameter's index, name, type and const/optional flags in declaration order; nothing
 * else is kept.
 */
fun FunType.getParamSignature(): FunParamSignature =
    FunParamSignature(params.map {
        FunParamSignature.Param(it.index, it.name, it.type, it.isConst, it.isOptional)
    })
