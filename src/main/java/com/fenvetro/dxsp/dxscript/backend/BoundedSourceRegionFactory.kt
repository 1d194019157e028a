/*
 * Wraps SourceCodeRegion.withBounds as a five-argument function, passing text, start and end
 * lines, then start and end positions through unchanged.
 */
package com.fenvetro.dxsp.dxscript.backend

import com.fenvetro.dxsp.source.SourceCodeRegion

internal object BoundedSourceRegionFactory : (String, Int, Int, Int, Int) -> SourceCodeRegion {
                    override fun invoke(text: String, startLine: Int, endLine: Int, startPos: Int, endPos: Int): SourceCodeRegion {
                        return SourceCodeRegion.withBounds(text, startLine, endLine, startPos, endPos)
                    }
                }
