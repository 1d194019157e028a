package com.fenvetro.dxsp.dxscript.verify

import com.fenvetro.dxsp.ShellElement
import com.fenvetro.dxsp.dxscript.dir.DirContext
import com.fenvetro.dxsp.type.EnumTypeImpl
import com.fenvetro.dxsp.type.ValueType

sealed class ResolvedValue {
    /** A reference to a local value, initialized by [ini]. */
    class Local(val ini: SymbolIni) : ResolvedValue()

    /** A reference to a module with name [moduleName]. */
    class Module(val moduleName: String) : ResolvedValue()

    /** A reference to an enumeration [value] in some specific [enumType]. */
    class Enum(val value: kotlin.Enum<*>, val enumType: EnumTypeImpl) : ResolvedValue()

    /**
     * Wraps a shell constant directly, so no enum type or module lookup is involved.
     */
    class Const(val value: ShellElement.Const) : ResolvedValue()

    /** A type reference to [valueType]. */
    class Type(val valueType: ValueType) : ResolvedValue()

    /**
     * The companion serves as the context key, so one ResolvedValue is stored per context,
     * whichever subclass it is.
     */
    companion object Key : DirContext.Key<ResolvedValue>
}
