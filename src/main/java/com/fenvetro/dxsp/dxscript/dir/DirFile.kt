package com.fenvetro.dxsp.dxscript.dir

import com.fenvetro.dxsp.source.SourceCodeRegion

/**
 * Module file.
 *
 * ```dxscript
 * import Math.PI
 * import Math as M
 *
 * area(r) := PI * r * r
 * perim(r) := 2 * r
 * ```
 */
data class DirFile<A>(
    /**
     * List of imports of this module.
     */
    val imports: List<DirImport> = emptyList(),
    /**
     * Main function of this module.
     * Module's name is also the name of the main function.
     */
    val main: DirFun<A>,
    /**
     * The rest of the module functions.
     */
    val subs: List<DirFun<A>> = emptyList(),
    /**
     * Module's region.
     */
    val region: SourceCodeRegion = SourceCodeRegion.ofUnknown()
)
