package com.fenvetro.dxsp.type

/**
 * Copies each parameter's index, name, type and const/optional flags in declaration order; nothing
 * else is kept.
 */
val FunType.paramSignature: FunParamSignature get() =
    FunParamSignature(params.map {
        FunParamSignature.Param(it.index, it.name, it.type, it.isConst, it.isOptional)
    })
