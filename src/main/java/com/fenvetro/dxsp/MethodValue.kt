package com.fenvetro.dxsp

import org.objectweb.asm.Type

sealed class MethodValue {

    /**
     * Refers to a method parameter by name.
     */
    data class Param(val name: String) : MethodValue()

    data class Local(val id: Int, val type: Type, val name: kotlin.String?) : MethodValue()

    /** A value produced by [load], which pushes it and returns its [Type]. */
    data class Pusher(val load: () -> Type) : MethodValue()
}
