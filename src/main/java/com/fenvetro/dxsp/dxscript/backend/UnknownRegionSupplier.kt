/*
 * Takes no arguments and returns SourceCodeRegion.ofUnknown, calling it again on each invocation.
 */
package com.fenvetro.dxsp.dxscript.backend

import com.fenvetro.dxsp.source.SourceCodeRegion

internal object UnknownRegionSupplier : () -> SourceCodeRegion {
                    override fun invoke(): SourceCodeRegion {
                        return SourceCodeRegion.ofUnknown()
                    }
                }
