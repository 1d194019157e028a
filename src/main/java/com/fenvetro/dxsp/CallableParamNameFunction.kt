package com.fenvetro.dxsp

import kotlin.reflect.KParameter

internal object CallableParamNameFunction : (KParameter) -> CharSequence {
    /**
     * Yields the parameter's ASM class name, usable when joining a parameter list.
     */
    override operator fun invoke(p: KParameter) = p.type.asmType.className
}
