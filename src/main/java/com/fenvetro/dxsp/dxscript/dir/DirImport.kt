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
     * Imports all elements of a module (`import Moon.*`).
     */
    data class ModuleImport(
        /**
         * Module name.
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
     * Imports a selected module element (`import Moon.X`).
     */
    data class ElementImport(
        /**
         * Element full name.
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
