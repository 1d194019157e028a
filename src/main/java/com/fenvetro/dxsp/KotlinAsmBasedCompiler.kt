/*
 * Precomputes ASM types, JVM descriptors and method signatures for the runtime classes and the
 * language's type names, and adds Kotlin extension helpers that emit bytecode through a
 * MethodWriterWrapper. The unpack helper turns a RuntimeSeries on the operand stack into a value
 * of a requested Java class by reading element 0. It then casts the value where needed. The
 * offset-series helper emits a createOffsetSeries call on a ScriptInit receiver from four
 * already-prepared values.
 */
package com.fenvetro.dxsp

import com.fenvetro.dxsp.ji.Computation
import com.fenvetro.dxsp.ji.ConstIn
import com.fenvetro.dxsp.ji.Ctx
import com.fenvetro.dxsp.ji.DefaultOut
import com.fenvetro.dxsp.ji.ForkContext
import com.fenvetro.dxsp.ji.Fun
import com.fenvetro.dxsp.ji.In
import com.fenvetro.dxsp.ji.RuntimeSeries
import com.fenvetro.dxsp.type.AnyType
import com.fenvetro.dxsp.type.ArrTypeImpl
import com.fenvetro.dxsp.type.FunKind
import com.fenvetro.dxsp.type.PrimType
import org.objectweb.asm.Type
import org.objectweb.asm.commons.Method
import kotlin.reflect.KFunction

/**
 * ASM-based compiler with Kotlin helpers for code generation.
 */
@Suppress("MemberVisibilityCanPrivate")
open class KotlinAsmBasedCompiler : AsmBasedCompiler() {
    protected val UNIT_CLASS = Unit::class.java
    protected val NUM_VALUE_TYPE_NAME = PrimType.NUM.typeName
    protected val BOOL_VALUE_TYPE_NAME = PrimType.BOOL.typeName
    protected val STR_VALUE_TYPE_NAME = PrimType.STR.typeName
    protected val ANY_VALUE_TYPE_NAME = AnyType.ANY.typeName
    /**
     * Unsized array type names, one per element kind, are read from ArrTypeImpl so generated names
     * match the type system's own.
     */
    protected val NUM_UNSIZED_ARR_VALUE_TYPE_NAME = ArrTypeImpl.UNSIZED_NUM_ARR_TYPE.typeName
    protected val BOOL_UNSIZED_ARR_VALUE_TYPE_NAME = ArrTypeImpl.UNSIZED_BOOL_ARR_TYPE.typeName
    protected val STR_UNSIZED_ARR_VALUE_TYPE_NAME = ArrTypeImpl.UNSIZED_STR_ARR_TYPE.typeName
    protected val ANY_UNSIZED_ARR_VALUE_TYPE_NAME = ArrTypeImpl.UNSIZED_ANY_ARR_TYPE.typeName
    /**
     * Each ASM Type is built once per compiler instance from the class constants and reused at
     * every emit site.
     */
    protected val COMPUTATION_ASM_TYPE = Type.getType(COMPUTATION_CLASS)
    val RUNTIME_SERIES_ASM_TYPE = Type.getType(RUNTIME_SERIES_CLASS)
    protected val DOUBLE_ASM_TYPE: Type = Type.DOUBLE_TYPE
    protected val BOOLEAN_ASM_TYPE: Type = Type.BOOLEAN_TYPE
    protected val OBJECT_ASM_TYPE = Type.getType(OBJECT_CLASS)
    protected val STRING_ASM_TYPE = Type.getType(STRING_CLASS)
    protected val DOUBLE_ARRAY_ASM_TYPE = Type.getType(DOUBLE_ARRAY_CLASS)
    protected val BOOLEAN_ARRAY_ASM_TYPE = Type.getType(BOOLEAN_ARRAY_CLASS)
    protected val STRING_ARRAY_ASM_TYPE = Type.getType(STRING_ARRAY_CLASS)
    val FUN_CONTEXT_ASM_TYPE = Type.getType(FUN_CONTEXT_CLASS)
    protected val SERIES_ASM_TYPE = Type.getType(Series::class.java)
    /**
     * Array<Series> maps to the JVM reference array Series[], so this type's descriptor is an
     * array of Series objects.
     */
    protected val SERIES_ARRAY_ASM_TYPE = Type.getType(Array<Series>::class.java)
    /**
     * Descriptors are plain strings in JVM form, L followed by the slash-separated class name and
     * a semicolon.
     */
    val FUN_KIND_DESC = Type.getDescriptor(FunKind::class.java)
    val FUN_ASM_DESC = Type.getDescriptor(Fun::class.java)
    val IN_ASM_DESC = Type.getDescriptor(In::class.java)
    val CONST_IN_ASM_DESC = Type.getDescriptor(ConstIn::class.java)
    val DEFAULT_OUT_ASM_DESC = Type.getDescriptor(DefaultOut::class.java)
    val CTX_ASM_DESC = Type.getDescriptor(Ctx::class.java)
    val COMPUTATION_FORK: KFunction<*> = Computation::fork
    /**
     * Method.getMethod parses a Java-style declaration "ReturnType name(ParamTypes)". Fully
     * qualified names are required here, giving fork with a descriptor taking ForkContext and
     * returning RuntimeSeries.
     */
    val RUNTIME_SERIES_FORK_METHOD_DESC = Method.getMethod(
        "${javaClassName<RuntimeSeries>()} fork(${javaClassName<ForkContext>()})"
    )

    /**
     * Compares Class objects by identity, so a subclass or implementation of RuntimeSeries does
     * not match.
     */
    protected fun isRuntimeSeries(c: Class<*>): Boolean = c == RUNTIME_SERIES_CLASS

    // Extracts class name from a Kotlin type
    protected inline fun <reified T: Any> javaClassName(): String = T::class.java.getName()

    // expects onStack: RuntimeSeries, pushes its value at index 0 converted to the Java type of sourceClass
    // (a runtime series itself is left as is)
    fun MethodWriterWrapper.asmUnpackBasedOnSourceClass(onStack: Type, sourceClass: Class<*>): Type = when (sourceClass) {
        // Primitive targets use the typed getters, so no boxing or cast is emitted.
        DOUBLE_CLASS -> onStack.asmInterfaceInvoke(RuntimeSeries::getValueAsDouble, asmPusher(0))
        BOOLEAN_CLASS -> onStack.asmInterfaceInvoke(RuntimeSeries::getValueAsBoolean, asmPusher(0))
        // No instruction is emitted; the series already has the wanted type and its stack type is
        // returned unchanged.
        RUNTIME_SERIES_CLASS -> onStack
        else -> {
            // getValue yields an Object, so the following checkcast is needed for the verifier to
            // accept later uses as the narrower type.
            onStack.asmInterfaceInvoke(RuntimeSeries::getValue, asmPusher(0))
            when (sourceClass) {
                STRING_CLASS -> onStack.asmCheckCast(STRING_ASM_TYPE)
                DOUBLE_ARRAY_CLASS -> onStack.asmCheckCast(DOUBLE_ARRAY_ASM_TYPE)
                BOOLEAN_ARRAY_CLASS -> onStack.asmCheckCast(BOOLEAN_ARRAY_ASM_TYPE)
                else -> onStack.asmCheckCast(Type.getType(sourceClass))
            }
        }
    }

    /**
     * initValue is the ScriptInit receiver; the other three are passed to createOffsetSeries in
     * this order, which must match its parameter order.
     */
    protected inline fun MethodWriterWrapper.asmCreateOffsetSeries(initValue: MethodValue, typeValue: MethodValue, offsetValue: MethodValue, regionValue: MethodValue) = asmInvoke(
        initValue,
        ScriptInit::createOffsetSeries,
        typeValue,
        offsetValue,
        regionValue
    )
}
