/*
 * Pairs a value type with its purity; data-class equality compares both fields.
 */
package com.fenvetro.dxsp.dxscript.verify

import com.fenvetro.dxsp.dxscript.dir.DirContext
import com.fenvetro.dxsp.type.ValueType

public data class TypeInfo(
    val valueType: ValueType,
    val purity: Purity,
) {
    /**
     * Because it is the companion, this key is reachable as TypeInfo or as TypeInfo.Key.
     */
    public companion object Key : DirContext.Key<TypeInfo> {
        // Builds a TypeInfo only when both parts are known
        public fun ofNotNull(valueType: ValueType?, purity: Purity?): TypeInfo? =
            if (valueType != null && purity != null) TypeInfo(valueType, purity) else null
    }
}
