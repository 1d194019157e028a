/*
 * Models a function type as an ordered parameter list, a kind and a result type, with a Builder
 * that numbers parameters from zero and rejects duplicate names. Parameters share AbstractParam,
 * which renders them. ParamImpl holds plain values, and OptParamImpl wraps another parameter to
 * mark it optional. The type's name is rendered lazily with no defaults, and equality compares
 * params, kind and result type.
 */
package com.fenvetro.dxsp.type

import com.fenvetro.dxsp.ScriptParamValueImpl
import com.fenvetro.dxsp.englishOrd
import com.fenvetro.dxsp.validateSimpleName

class FunTypeImpl private constructor(
    override val params: List<AbstractParam>,
    val kind: FunKind,
    val resultType: ValueType
) : FunType {

    // lazily built lookup of named params
    private var paramsByName: Map<String, AbstractParam>? = null
    override val typeName: String by lazy { toStringWithDefaults(emptyMap()) }

    /**
     * The name map is built on the first lookup and reused afterwards. Unnamed params are left
     * out, so an unknown name yields null.
     */
    override fun getParam(paramName: String): AbstractParam? {
        // With no params, null is returned without building the map.
        if (params.isEmpty()) return null
        var byName = paramsByName
        if (byName != null) return byName[paramName]
        byName = HashMap(params.size)
        params.forEach { param ->
            param.name?.let { name -> byName[name] = param }
        }
        paramsByName = byName
        return byName[paramName]
    }

    /**
     * An index outside the list throws, as List indexing does.
     */
    override fun getParam(paramIndex: Int): AbstractParam = params[paramIndex]

    override fun toString() = typeName

    /**
     * Defaults are keyed by param index. For example, defaults {1 -> v} append " v" only after the
     * second param's text.
     */
    fun toStringWithDefaults(defaults: Map<Int, ScriptParamValueImpl>): String =
        "(${params.joinToString { 
            it.toStringWithDefault(defaults[it.index])
        }}) ${kind.arrow} $resultType"

    sealed class AbstractParam : FunType.Param {
        val nameOrIndex: String get() = name ?: "$index"
        val description: String get() = "${englishOrd(index + 1)} parameter" + (if (name != null) " `$name`" else "")

        internal fun toStringWithDefault(defaultValue: ScriptParamValueImpl? = null): String = buildString {
            if (name != null) append(name).append(": ")
            // Function types never print "const", even though the Builder always marks them const.
            if (isConst && !type.isFun) append("const ")
            append(type.typeName)
            if (isOptional) append(" =")
            if (defaultValue != null) append(" $defaultValue")
        }

        override fun toString(): String = toStringWithDefault()
    }

    data class ParamImpl(
        override val index: Int,
        override val type: ValueType,
        override val isConst: Boolean,
        override val isOptional: Boolean,
        override val name: String?
    ) : AbstractParam()

    /**
     * Reports the wrapped param as optional and delegates every other property to it. Equality and
     * hash use only the wrapped param, so a wrapper never equals the bare param it wraps.
     */
    class OptParamImpl private constructor(private val p: AbstractParam) : AbstractParam() {
        override val index: Int get() = p.index
        override val type: ValueType get() = p.type
        override val isConst: Boolean get() = p.isConst
        override val isOptional: Boolean get() = true
        override val name: String? get() = p.name

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false

            other as OptParamImpl

            if (p != other.p) return false

            return true
        }

        override fun hashCode(): Int = p.hashCode()

        companion object {
            // An existing wrapper is returned as is, so wrappers never nest.
            fun of(p: AbstractParam): OptParamImpl = if (p is OptParamImpl) p else OptParamImpl(p)
        }
    }

    /**
     * Kind defaults to TICKER when none is given.
     */
    class Builder @JvmOverloads constructor(private var kind: FunKind = FunKind.TICKER) {
        private var indexCounter = 0
        private var params: ArrayList<AbstractParam>? = null
        private var paramNames: HashSet<String>? = null
        private var resultType: ValueType? = null

        fun setKind(kind: FunKind): Builder {
            this.kind = kind
            return this
        }

        fun addParam(
            type: ValueType,
            isConst: Boolean = false,
            isOptional: Boolean = false,
            name: String? = null
        ): Builder {
            if (name != null) {
                validateSimpleName(name)
                addParamName(name)
            }
            // Indices follow call order from 0. isConst is forced true for function-typed params.
            unsafeAddParam(ParamImpl(indexCounter++, type, isConst || type.isFun,
                isOptional, name))
            return this
        }

        /**
         * Skips name validation and the duplicate check, and does not advance indexCounter, so the
         * caller's param supplies its own index.
         */
        fun unsafeAddParam(p: AbstractParam) {
            val ps = params ?: ArrayList<AbstractParam>().also { params = it }
            ps.add(p)
        }

        private fun addParamName(paramName: String) {
            val names = paramNames
            if (names == null) {
                HashSet<String>().also {
                    it.add(paramName)
                    paramNames = it
                }
            } else {
                // Throws IllegalArgumentException when the name was already added.
                require(names.add(paramName)) { "duplicate named param `$paramName`" }
            }
        }

        fun setResult(type: ValueType): Builder {
            resultType = type
            return this
        }

        fun andResult(type: ValueType): FunTypeImpl = setResult(type).build()

        fun build(): FunTypeImpl {
            // Without setResult, the result type is RecTypeImpl.EMPTY.
            val result = resultType ?: RecTypeImpl.EMPTY
            // Copies the list, so params added after build do not reach an already built type.
            val ps: List<AbstractParam> = params?.let { ArrayList(it) } ?: emptyList()
            return FunTypeImpl(ps, kind, result)
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as FunTypeImpl

        if (params != other.params) return false
        if (kind != other.kind) return false
        if (resultType != other.resultType) return false

        return true
    }

    override fun hashCode(): Int {
        var result = params.hashCode()
        result = 31 * result + kind.hashCode()
        result = 31 * result + resultType.hashCode()
        return result
    }
}
