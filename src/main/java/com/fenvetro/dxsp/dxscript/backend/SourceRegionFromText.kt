/*
 * Builds a SourceCodeRegion from text alone through SourceCodeRegion.ofSource, passing no line or
 * position bounds.
 */
package com.fenvetro.dxsp.dxscript.backend

import com.fenvetro.dxsp.source.SourceCodeRegion

internal object SourceRegionFromText : (String) -> SourceCodeRegion {
                    override fun invoke(text: String): SourceCodeRegion {
                        return SourceCodeRegion.ofSource(text)
                    }
                }
