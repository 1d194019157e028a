package com.fenvetro.dxsp.type

import com.fenvetro.dxsp.ScriptError
import com.fenvetro.dxsp.makeTypeErrorMsg
import com.fenvetro.dxsp.scriptError
import com.fenvetro.dxsp.source.SourceCodeRegion
import com.fenvetro.dxsp.typesAreEqual
import com.fenvetro.dxsp.unifyTypes

/**
 * Specializes function type by constants and partial applications.
 */
class FunTypeSpecializer {
    private val funType: FunTypeImpl
    private val specifiedArgs: MutableSet<Int>
    private var cachedSpecialisedType: FunTypeImpl?

    constructor(funType: FunTypeImpl) {
        this.funType = funType
        this.specifiedArgs = mutableSetOf()
        this.cachedSpecialisedType = null
    }

    constructor(other: FunTypeSpecializer) {
        this.funType = other.funType
        // Copies the index set so that later specialize calls on either instance leave the other
        // unchanged; the cached type can be shared because it is built from the same indices.
        this.specifiedArgs = mutableSetOf<Int>().apply { addAll(other.specifiedArgs) }
        this.cachedSpecialisedType = other.cachedSpecialisedType
    }

    /**
     * Specializes the function type at [paramIndex] index.
     * ([argValueType] can be omitted to specify constant value only.)
     *
     * Returns instance of [ScriptError] in case of failed attempt
     * to make specialization (type mismatch error, for instance),
     * otherwise returns null (i.e. error absence),
     * that means that [FunTypeSpecializer] is mutable i.e. it can be
     * modified by this method.
     */
    fun specialize(
        r: SourceCodeRegion,
        paramIndex: Int,
        argValueType: ValueType? = null,
        argIsConst: Boolean? = null
    ): ScriptError? {
        // Rejects an out-of-range index with an error instead of letting getParam fail.
        if (paramIndex !in funType.params.indices) {
            return r.scriptError("invalid parameter index: $paramIndex")
        }
        return specialize(
            param = funType.getParam(paramIndex),
            argType = argValueType,
            argIsConst = argIsConst,
            r = r
        )
    }

    private fun specialize(
        param: FunTypeImpl.AbstractParam,
        argType: ValueType?,
        argIsConst: Boolean?,
        r: SourceCodeRegion
    ): ScriptError? {
        // argument has to be const?
        if (argIsConst != null && // explicitly specified
            param.isConst && // and required to be const by param
            !argIsConst // actual argument is not const
        ) return r.scriptError("argument is required to be const for ${param.description}")

        // type specified? check that partial args applying doesn't violate type requirements
        if (argType != null) {
            val paramType = param.type
            val unifiedType = unifyTypes(paramType, argType)
            // The argument fits only when unifying with it leaves the parameter type unchanged; a
            // result that is a different type means the argument would narrow or conflict with the
            // parameter.
            if (!typesAreEqual(paramType, unifiedType)) {
                val typeErrText = makeTypeErrorMsg(paramType, argType)
                return r.scriptError(
                    "argument type does not match for ${param.description}\n$typeErrText"
                )
            }
        }
        // success
        cachedSpecialisedType = null
        // Specifying the same index twice has no further effect, since this is a set.
        specifiedArgs += param.index
        return null
    }

    fun buildSpecializedType(): FunTypeImpl {
        // The cache is reset on every successful specialize, so a cached value always reflects the
        // current set of specified indices.
        return cachedSpecialisedType ?: buildSpecializedType(funType, specifiedArgs).also {
            cachedSpecialisedType = it
        }
    }

    override fun toString(): String {
        return "Specializing $funType with $specifiedArgs gives ${buildSpecializedType()}"
    }

    companion object {

        fun buildSpecializedType(
            funType: FunTypeImpl,
            specifiedArgs: Set<Int>
        ): FunTypeImpl {
            return FunTypeImpl.Builder(funType.kind).apply {
                for (param in funType.params) {
                    // A specified argument turns its parameter optional; a parameter that was
                    // already optional stays optional.
                    val isOptional = param.isOptional || param.index in specifiedArgs
                    // Parameters whose optionality does not change are reused as they are.
                    if (isOptional == param.isOptional) {
                        unsafeAddParam(param)
                    } else if (isOptional) {
                        unsafeAddParam(FunTypeImpl.OptParamImpl.of(param))
                    } else {
                        // Reached only if isOptional is false while param.isOptional is true,
                        // which the expression above never produces.
                        addParam(
                            param.type,
                            param.isConst,
                            isOptional,
                            param.name
                        )
                    }
                }
            }.andResult(funType.resultType)
        }
    }
}
