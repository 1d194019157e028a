/*
 * Represents a function value either as a local symbol initialisation paired with its function
 * type, or as a global script class whose type serves as the function type.
 */
package com.fenvetro.dxsp.dxscript.verify

import com.fenvetro.dxsp.ScriptClassImpl
import com.fenvetro.dxsp.type.FunTypeImpl

sealed class FunValue {
    abstract val funType: FunTypeImpl

    data class Local(
        val ini: SymbolIni,
        override val funType: FunTypeImpl
    ) : FunValue() {
        init {
            // Throws IllegalArgumentException unless the initialisation's inferred value type
            // equals funType.
            require(ini.inferredType?.valueType == funType)
        }
    }

    data class Global(
        val scriptClass: ScriptClassImpl
    ) : FunValue() {
        override val funType: FunTypeImpl
            get() = scriptClass.type
    }

}
