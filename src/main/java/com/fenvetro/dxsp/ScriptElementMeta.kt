package com.fenvetro.dxsp

import com.fenvetro.dxsp.source.SourceCodeRegion
import com.fenvetro.dxsp.type.ValueType

/**
 * An element of a module: a script, a constant or a type. Only the `valueAs` accessor that
 * matches [kind] may be read.
 */
interface ScriptElementMeta {
    val fullName: String
    val region: SourceCodeRegion
    val kind: Kind

    val valueAsScript: ScriptMeta
    val valueAsType: ValueType
    val valueAsConst: ScriptConst

    /**
     * Each kind pairs with one accessor: SCRIPT with valueAsScript, CONST with valueAsConst and
     * TYPE with valueAsType.
     */
    enum class Kind { SCRIPT, CONST, TYPE }
}
