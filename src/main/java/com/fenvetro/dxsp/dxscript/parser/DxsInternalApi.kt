package com.fenvetro.dxsp.dxscript.parser

/**
 * Marks DxScript compiler internals that are not part of the public API.
 */
@RequiresOptIn
annotation class DxsInternalApi
