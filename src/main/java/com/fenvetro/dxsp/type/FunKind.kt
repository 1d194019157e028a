package com.fenvetro.dxsp.type

/**
 * Function kinds ordered PURE < LIGHT < TICKER; [arrow] is the kind's arrow in a function type.
 */
enum class FunKind(val arrow: String) {
    PURE("->"),
    LIGHT("=>"),
    TICKER("~>");

    /**
     * Only PURE counts as pure; LIGHT and TICKER do not.
     */
    val isPure: Boolean get() = this == PURE
}
