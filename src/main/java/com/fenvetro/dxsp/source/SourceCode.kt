package com.fenvetro.dxsp.source

/**
 * A unit of script source. [langName] selects the compiler that reads it.
 */
interface SourceCode {
    val langName: String
    /**
     * Also fixes the id of the whole-source region built below.
     */
    val sourceCodeId: String
    val moduleName: String
    val simpleName: String

    /**
     * The region of the whole source.
     */
    val region: SourceCodeRegion get() = SourceCodeRegion.ofSource(sourceCodeId)
}
