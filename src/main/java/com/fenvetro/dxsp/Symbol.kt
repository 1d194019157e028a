/*
 * Pairs a name with its source region; printed as name@region.
 */
package com.fenvetro.dxsp

import com.fenvetro.dxsp.source.SourceCodeRegion

data class Symbol(val name: String, val region: SourceCodeRegion = SourceCodeRegion.ofUnknown()) {
  override fun toString(): String = "$name@$region"
}
