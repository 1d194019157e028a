/*
 * Wraps a script class as a constant function value whose parameters can be bound in stages.
 * `specialize` adds bound arguments, checks each one through a new `FunTypeSpecializer` built from
 * the current one, and returns a new closure with a narrower function type.
 * `newInstanceWithExternalArgs` fills every parameter this closure has not bound, first from
 * external arguments and then from declared defaults, checks those too, and passes the final type
 * and argument map to the script class to build an instance. Every operation returns a new closure
 * or instance and does not reassign this closure's fields.
 */
package com.fenvetro.dxsp

import com.fenvetro.dxsp.source.SourceCodeRegion
import com.fenvetro.dxsp.type.FunTypeImpl
import com.fenvetro.dxsp.type.FunTypeSpecializer
import com.fenvetro.dxsp.type.ValueType

class IniClosure private constructor(
    private val scriptClass: ScriptClassImpl,
    private val specializedType: FunTypeImpl,
    private val args: Map<Int, IniValue>,
    private val specializer: FunTypeSpecializer,
    override val region: SourceCodeRegion
) : IniValue() {
    // general or partially specialized script class closure
    constructor(scriptClass: ScriptClassImpl, region: SourceCodeRegion)
        : this(scriptClass, scriptClass.meta.type, emptyMap(), FunTypeSpecializer(scriptClass.type), region)

    private val info: ScriptMetaImpl get() = scriptClass.meta

    override val type: FunTypeImpl get() = specializedType
    override val isConst: Boolean get() = true
    override val isInitialized: Boolean get() = true

    val resultType: ValueType get() = type.resultType

    override fun fork(forkContext: ForkContextImpl): IniValue {
        // Each bound argument is forked with the same context, while the specialized type is
        // reused as is.
        val newArgs = args.mapValues { (_, value: IniValue) -> value.fork(forkContext) }
        val newSpec = FunTypeSpecializer(specializer)
        return IniClosure(scriptClass, specializedType, newArgs, newSpec, region)
    }

    /**
     * An entry in `argValues` replaces an earlier bound argument at the same index, so `{0=a}`
     * specialized with `{0=c, 1=b}` gives `{0=c, 1=b}`. If any check fails, the exception is
     * thrown before a closure is built.
     */
    fun specialize(region: SourceCodeRegion, argValues: Map<Int, IniValue>): IniClosure {
        val newArgs = args.toMutableMap()
        val newSpec = FunTypeSpecializer(specializer)
        for ((argIndex, argValue) in argValues) {
            newSpec.specialize(region, argIndex, argValue.type, argValue.isConst)?.let {
                throw ScriptException.of(it)
            }
            newArgs[argIndex] = argValue
        }
        // The type is built only after every new argument has been checked.
        val newSpecializedType = newSpec.buildSpecializedType()
        return IniClosure(scriptClass, newSpecializedType, newArgs, newSpec, region)
    }

    fun newInstance(init: ScriptInit, isUnderRuntimeCondition: Boolean): ScriptInstance =
        newInstanceWithExternalArgs(init, isUnderRuntimeCondition, emptyMap())

    fun newInstanceWithExternalArgs(
        init: ScriptInit,
        isUnderRuntimeCondition: Boolean,
        externalArgs: Map<Int, ScriptParamValueImpl>
    ): ScriptInstance {
        var newInstanceActualArgs = args
        // When the declared type has no params, the bound args and the existing specializer are
        // used directly.
        var newInstSpec = specializer
        // fixup params
        val initialFunType = info.type
        val funParams = initialFunType.params
        if (funParams.isNotEmpty()) {
            newInstSpec = FunTypeSpecializer(specializer)
            val actualArgs = args.toMutableMap()
            val defaults = info.paramDefaults
            for (param in funParams) {
                val paramIndex = param.index
                // Bound args win over external ones, and external ones win over defaults: a param
                // found in both `externalArgs` and `paramDefaults` takes the external value.
                if (actualArgs.containsKey(paramIndex)) continue // already specified in this closure
                val arg = externalArgs[paramIndex]
                    ?: defaults[paramIndex]
                    ?: throw scriptException("required ${param.description} is not specified for function: `${info.fullName}`", region)
                newInstSpec.specialize(arg.region, paramIndex, arg.type, arg.isConst)?.let {
                    throw ScriptException.of(it)
                }
                // need to compute in case of having params
                actualArgs[paramIndex] = arg.toIniValue(init)
            }
            newInstanceActualArgs = actualArgs
        }
        val ctx = ScriptInitContext(init,
            newInstSpec.buildSpecializedType(),
            newInstanceActualArgs,
            region,
            scriptClass.region,
            isUnderRuntimeCondition)
        val fn = scriptClass.newInstance(ctx)
        // A single non-const actual argument makes the instance impure, even if the function kind
        // is pure.
        val isPure = info.type.kind.isPure && newInstanceActualArgs.values.all { it.isConst }
        return ScriptInstance(fn.computation, fn.result, isPure)
    }

    /**
     * For example, `&Foo(0=x, 1=y)`, listing only the arguments bound in this closure.
     */
    override fun toString(): String = "&${scriptClass.simpleName}(${args.entries.joinToString { (k, v) -> "$k=$v" }})"
}
