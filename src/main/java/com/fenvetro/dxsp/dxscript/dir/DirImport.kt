package com.fenvetro.dxsp.dxscript.dir

import com.fenvetro.dxsp.source.SourceCodeRegion

/**
 * Import statement.
 */
sealed class DirImport {
    /**
     * Statement source code region.
     */
    abstract val region: SourceCodeRegion

    /**
     * Imports module by name (`import Moon`)
     * or imports module with alias (`import Moon as M`).
     */
    data class ModuleImport(
        /**
         * Module name or alias.
         */
        val moduleName: String,
        /**
         * [moduleName] source code region.
         */
        val moduleNameRegion: SourceCodeRegion,
        /**
         * Whole statement source code region.
         */
        override val region: SourceCodeRegion
    ): DirImport()

    /**
     * Imports module element (`import Moon.*`)
     * or selected element (`import Moon.X`)
     * or selected element with alias (`import Moon.X as E`).
     */
    data class ElementImport(
        /**
         * Element name or alias.
         */
        val elementFullName: String,
        /**
         * [elementFullName] source code region.
         */
        val elemNameRegion: SourceCodeRegion,
        /**
         * Whole statement source code region.
         */
        override val region: SourceCodeRegion
    ): DirImport()
}
