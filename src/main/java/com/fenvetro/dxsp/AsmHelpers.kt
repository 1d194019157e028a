/*
 * Emits JVM classes with ASM. asmClassWriter opens a ClassWriterWrapper. asmConstructor, asmMethod
 * and asmOverride open methods through asmMethodWriter, which maps named MethodParams to argument
 * and local slots. Method bodies are then built from MethodValues, which are a named parameter, a
 * stored local, or a Pusher whose code is emitted only when it is loaded. Most helpers load their
 * operands in order, emit one GeneratorAdapter instruction group, and return the Type left on the
 * stack so calls can be chained. Because a Pusher emits only when loaded, where it is used decides
 * where its bytecode lands.
 */
package com.fenvetro.dxsp

import java.nio.file.Path
import kotlin.reflect.KClass
import kotlin.reflect.KFunction
import kotlin.reflect.KProperty
import kotlin.reflect.KType
import kotlin.reflect.full.valueParameters
import kotlin.reflect.jvm.javaMethod
import kotlin.reflect.jvm.javaType
import org.objectweb.asm.ClassWriter
import org.objectweb.asm.Opcodes
import org.objectweb.asm.Type
import org.objectweb.asm.commons.GeneratorAdapter
import org.objectweb.asm.commons.Method

/**
 * The asm Type of java.lang.String, used wherever a string operand needs a descriptor.
 */
val STRING_ASM_TYPE: Type = Type.getType(String::class.java)
/**
 * The asm Type of java.lang.Integer (the boxed int), used wherever a boxed integer operand needs a
 * descriptor.
 */
val BOXED_INTEGER_ASM_TYPE: Type = Type.getType(Int::class.javaObjectType)
// the opcodes GeneratorAdapter.math accepts: ADD, SUB, MUL, DIV, REM, NEG, SHL, SHR, USHR, AND, OR, XOR
val GENERATOR_ADAPTER_MATH_OPS = GeneratorAdapter.ADD..GeneratorAdapter.XOR

val KClass<*>.asmType: Type get() = Type.getType(java)
val Class<*>.asmType: Type get() = Type.getType(this)
/**
 * javaType is passed through erase() before the Type lookup.
 */
val KType.asmType: Type get() = Type.getType(javaType.erase())
inline fun <reified T : Any> asmType(): Type = Type.getType(T::class.java)

/**
 * The JVM name differs because this extension and the top-level funToMethod would both compile to
 * a static funToMethod(KFunction) in the same file class.
 */
@JvmName("funToMethodOf")
fun KFunction<*>.funToMethod(): Method = funToMethod(this)

// Without a JVM method (e.g. a function object delegating to a reference) the method is built from the Kotlin signature.
fun funToMethod(func: KFunction<*>): Method = func.javaMethod?.let(Method::getMethod) ?: Method.getMethod(
    "${func.returnType.asmType.className} ${func.name}(${func.valueParameters.joinToString(transform = CallableParamNameFunction)})"
)

/**
 * A getter with no JVM method fails with a NullPointerException from `!!`.
 */
fun getterToMethod(getter: KProperty.Getter<*>): Method = Method.getMethod(getter.javaMethod!!)

// region classes and methods

internal fun asmClassWriter(
    classLoader: ScriptClassLoader,
    className: String,
    superKlass: KClass<*> = Any::class,
    interfaces: Array<String> = emptyArray(),
    outDir: Path? = null,
    init: ClassWriterWrapper.() -> Unit = AsmClassWriterConfig
): ClassWriterWrapper {
    // Dotted class names become internal names: `a.b.C` becomes `a/b/C`.
    val thisType = Type.getObjectType(className.replace('.', '/'))
    val superType = superKlass.asmType
    // COMPUTE_FRAMES makes ASM derive stack map frames and maximum sizes, which in turn needs
    // getCommonSuperClass to load types.
    val classWriter = object : ClassWriter(COMPUTE_FRAMES) {
        // Frames may merge generated classes, which only the script class loader can find (or none yet).
        override fun getClassLoader(): ClassLoader = classLoader

        // A type that cannot be loaded at all merges as java/lang/Object, so writing the class
        // does not fail.
        override fun getCommonSuperClass(type1: String, type2: String): String =
            try { super.getCommonSuperClass(type1, type2) } catch (e: TypeNotPresentException) { "java/lang/Object" }
    }
    // Written as a public Java 8 class file with ACC_SUPER and no generic signature.
    classWriter.visit(Opcodes.V1_8, Opcodes.ACC_PUBLIC or Opcodes.ACC_SUPER, thisType.internalName, null, superType.internalName, interfaces)
    // When outDir is given, the output file is the dotted class name plus `.class` inside it; init
    // runs on the wrapper before it is returned.
    return ClassWriterWrapper(classWriter, className, thisType, superType, classLoader, outDir?.resolve("$className.class")).apply(init)
}

/**
 * Fields are public and have no constant initial value.
 */
internal fun ClassWriterWrapper.asmField(name: String, type: Type) =
    classWriter.visitField(Opcodes.ACC_PUBLIC, name, type.descriptor, null, null).visitEnd()

private fun ClassWriterWrapper.asmMethodWriter(access: Int, method: Method, params: List<MethodParam>): MethodWriterWrapper {
    val mv = classWriter.visitMethod(access, method.name, method.descriptor, null, null)
    val genAdapter = GeneratorAdapter(mv, access, method.name, method.descriptor)
    // visitCode must come before any body instruction is emitted.
    genAdapter.visitCode()
    // Slot 0 holds `this` for instance methods, so parameters start at slot 1.
    var localIndex = if (access and Opcodes.ACC_STATIC != 0) 0 else 1
    // Each parameter's slot advances by its type size, and long and double take two slots. For an
    // instance method (double d, int i), d sits at slot 1 and i at slot 3. Entries are keyed by
    // name, so a repeated name keeps only the last one.
    val paramInfos = params.withIndex().associate { (i, p) ->
        p.name to MethodParamInfo(i, localIndex, p.type).also { localIndex += p.type.size }
    }
    return MethodWriterWrapper(this, genAdapter, mv, paramInfos)
}

// The body writes its own return.
internal fun ClassWriterWrapper.asmConstructor(vararg params: MethodParam, body: MethodWriterWrapper.() -> Unit = AsmConstructorConfig) =
    asmMethodWriter(Opcodes.ACC_PUBLIC, Method.getMethod("void <init>(${params.joinToString(transform = AsmParamClassNameMapper)})"), params.asList())
        .apply(body).finish()

// a void method
internal fun ClassWriterWrapper.asmMethod(name: String, vararg params: MethodParam, access: Int = Opcodes.ACC_PUBLIC, body: MethodWriterWrapper.() -> Unit = AsmMethodConfig) =
    asmMethodWriter(access, Method.getMethod("void $name(${params.joinToString(transform = AsmParamClassNameMapper)})"), params.asList())
        .apply(body).finish()

// Opens the override of func with its parameters named as in Kotlin; the caller writes the return and finishes.
internal fun asmOverrideWriter(cww: ClassWriterWrapper, func: KFunction<*>, init: MethodWriterWrapper.() -> Unit = AsmOverrideWriterFunction): MethodWriterWrapper {
    val method = funToMethod(func)
    // Parameters pair with argumentTypes by position; a parameter without a Kotlin name fails on
    // `!!`.
    val params = func.valueParameters.mapIndexed { i, p -> MethodParam(p.name!!, method.argumentTypes[i]) }
    return cww.asmMethodWriter(Opcodes.ACC_PUBLIC, method, params).apply(init)
}

internal fun ClassWriterWrapper.asmOverride(func: KFunction<*>, body: MethodWriterWrapper.() -> Unit = AsmOverrideConfig) =
    asmOverrideWriter(this, func, body).finish()

// endregion

// region values

fun MethodWriterWrapper.asmLoadValue(value: MethodValue): Type = when (value) {
    is MethodValue.Param -> (params[value.name] ?: error("unknown param: ${value.name}")).also { genAdapter.loadArg(it.index) }.type
    is MethodValue.Local -> value.type.also { genAdapter.loadLocal(value.id, it) }
    is MethodValue.Pusher -> value.load()
}

/**
 * A distinct JVM name keeps this wrapper from clashing with the extension, which compiles to the
 * same static signature.
 */
@JvmName("asmLoadValueOf")
fun asmLoadValue(wrapper: MethodWriterWrapper, value: MethodValue) = wrapper.asmLoadValue(value)

/**
 * Loads each value in order and discards the returned types.
 */
fun MethodWriterWrapper.asmLoadArgs(vararg values: MethodValue) = values.forEach { asmLoadValue(it) }

/**
 * A vararg parameter compiles to an array, so without the distinct JVM name this overload would
 * share a signature with the one above.
 */
@JvmName("asmLoadArgsOf")
fun MethodWriterWrapper.asmLoadArgs(values: Array<out MethodValue>) = asmLoadArgs(*values)

// Loads the values and returns their class names joined for a method descriptor string.
fun MethodWriterWrapper.asmLoadArgsBuildingTypeCsv(values: Array<out MethodValue>): String =
    values.joinToString { asmLoadValue(it).className }

// an unknown name fails when the value is loaded
fun MethodWriterWrapper.asmParam(name: String): MethodValue.Param = MethodValue.Param(name)

// Stores the value on the stack in a new local.
fun MethodWriterWrapper.asmVar(type: Type, name: String): MethodValue.Local {
    // Void is rejected because it leaves nothing on the stack to store.
    require(type != Type.VOID_TYPE) { "Cannot store void in $name" }
    val id = genAdapter.newLocal(type)
    genAdapter.storeLocal(id, type)
    // The local is recorded with a label marked right after the store, so its recorded range
    // starts once it holds a value.
    locals += MethodWriterWrapper.LocalInfo(id, name, type.descriptor, genAdapter.mark())
    return MethodValue.Local(id, type, name)
}

/**
 * Copies a value into a new local by loading it and then storing it.
 */
fun MethodWriterWrapper.asmVar(value: MethodValue, name: String) = asmVar(asmLoadValue(value), name)

/**
 * init emits the code that leaves the value and returns its type.
 */
fun MethodWriterWrapper.asmVar(name: String, init: () -> Type) = asmVar(init(), name)

/**
 * Each pusher emits its constant anew every time it is loaded.
 */
fun MethodWriterWrapper.asmPusher(b: Boolean) = MethodValue.Pusher(AsmPusherBoolean(this, b))
fun MethodWriterWrapper.asmPusher(i: Int) = MethodValue.Pusher(AsmPusherInt(this, i))
fun MethodWriterWrapper.asmPusher(d: Double) = MethodValue.Pusher(AsmPusherDouble(this, d))
fun MethodWriterWrapper.asmPusher(s: String) = MethodValue.Pusher(AsmPusherString(this, s))
fun MethodWriterWrapper.asmPusher(t: Type) = MethodValue.Pusher(AsmPusherType(this, t))
fun MethodWriterWrapper.asmPusher(e: Enum<*>) = asmRawEnumPusher(e)
fun MethodWriterWrapper.asmPusher(load: () -> Type) = MethodValue.Pusher(load)

fun MethodWriterWrapper.asmRawEnumPusher(value: Enum<*>) = MethodValue.Pusher {
    // declaringJavaClass gives the enum class even for a constant with a body, whose own class is
    // a subclass.
    val owner = value.declaringJavaClass.asmType
    genAdapter.getStatic(owner, value.name, owner)
    owner
}

// endregion

// region invocation

fun MethodWriterWrapper.asmInvoke(receiver: MethodValue, func: KFunction<*>, vararg args: MethodValue, popResult: Boolean = false): Type =
    AsmFunctionInvoker(this, receiver, func, args, popResult)()

fun MethodWriterWrapper.asmInvoke(receiver: MethodValue, prop: KProperty<*>, vararg args: MethodValue, popResult: Boolean = false): Type =
    AsmPropertyInvoker(this, receiver, prop, args, popResult)()

/**
 * The receiver is loaded first, then the call is emitted on its type.
 */
fun MethodWriterWrapper.asmInvoke(receiver: MethodValue, method: Method, vararg args: MethodValue, popResult: Boolean = false): Type =
    asmLoadValue(receiver).asmInvoke(method, *args, popResult = popResult)

fun MethodWriterWrapper.asmInvoke(onStack: Type, func: KFunction<*>, vararg args: MethodValue, popResult: Boolean = false): Type =
    onStack.asmInvoke(func, *args, popResult = popResult)

fun MethodWriterWrapper.asmInvoke(onStack: Type, method: Method, vararg args: MethodValue, popResult: Boolean = false): Type =
    onStack.asmInvoke(method, *args, popResult = popResult)

/**
 * The call is wrapped as a Pusher, so it is emitted only where the value is loaded.
 */
fun MethodWriterWrapper.asmInvoker(receiver: MethodValue, func: KFunction<*>, vararg args: MethodValue, popResult: Boolean = false) =
    MethodValue.Pusher(AsmFunctionInvoker(this, receiver, func, args, popResult))

fun MethodWriterWrapper.asmInvoker(receiver: MethodValue, prop: KProperty<*>, vararg args: MethodValue, popResult: Boolean = false) =
    MethodValue.Pusher(AsmPropertyInvoker(this, receiver, prop, args, popResult))

fun MethodWriterWrapper.asmInterfaceInvoke(receiver: MethodValue, func: KFunction<*>, vararg args: MethodValue, popResult: Boolean = false): Type =
    AsmInterfaceMethodInvoker(this, receiver, func, args, popResult)()

fun MethodWriterWrapper.asmInterfaceInvoke(receiver: MethodValue, prop: KProperty<*>, vararg args: MethodValue, popResult: Boolean = false): Type =
    AsmInterfacePropertyInvoker(this, receiver, prop, args, popResult)()

fun MethodWriterWrapper.asmInterfaceInvoke(onStack: Type, method: Method, vararg args: MethodValue, popResult: Boolean = false): Type =
    onStack.asmInterfaceInvoke(method, *args, popResult = popResult)

fun MethodWriterWrapper.asmInterfaceInvoker(receiver: MethodValue, prop: KProperty<*>, vararg args: MethodValue, popResult: Boolean = false) =
    MethodValue.Pusher(AsmInterfacePropertyInvoker(this, receiver, prop, args, popResult))

fun MethodWriterWrapper.asmStaticInvoke(owner: Type, method: Method, vararg args: MethodValue): Type {
    // Arguments go on the stack in order before invokestatic; the returned type is VOID for a void
    // method.
    asmLoadArgs(*args)
    genAdapter.invokeStatic(owner, method)
    return method.returnType
}

// T owns the static method (a @JvmStatic member for an object or a companion)
inline fun <reified T : Any> MethodWriterWrapper.asmStaticInvoke(func: KFunction<*>, vararg args: MethodValue): Type =
    asmStaticInvoke(asmType<T>(), funToMethod(func), *args)

inline fun <reified T : Any> MethodWriterWrapper.asmStaticInvoker(func: KFunction<*>, vararg args: MethodValue) =
    MethodValue.Pusher { asmStaticInvoke<T>(func, *args) }

// The constructor is chosen by the types the argument values leave on the stack.
fun MethodWriterWrapper.asmNew(type: Type, vararg args: MethodValue): Type {
    // NEW, then DUP, leaves one reference for the constructor to consume and one as the result.
    genAdapter.newInstance(type)
    genAdapter.dup()
    // The descriptor is built while the arguments load, after NEW and DUP, so the argument code
    // follows them. With an int pusher and a String pusher it calls `void <init>(int,
    // java.lang.String)`; each stack type must match the declared parameter exactly.
    genAdapter.invokeConstructor(type, Method.getMethod("void <init>(${asmLoadArgsBuildingTypeCsv(args)})"))
    return type
}

fun MethodWriterWrapper.asmNew(cls: Class<*>, vararg args: MethodValue) = asmNew(cls.asmType, *args)

inline fun <reified T : Any> MethodWriterWrapper.asmNew(vararg args: MethodValue) = asmNew(T::class.java, *args)

// endregion

// region fields

fun MethodWriterWrapper.asmFieldGet(name: String, type: Type): Type = AsmFieldGetter(this, name, type)()

/**
 * A Pusher form of asmFieldGet: the field read is emitted only where the value is loaded.
 */
fun MethodWriterWrapper.asmFieldGetter(name: String, type: Type) = MethodValue.Pusher(AsmFieldGetter(this, name, type))

inline fun <reified T : Any> MethodWriterWrapper.asmFieldGetter(name: String) = asmFieldGetter(name, asmType<T>())

/**
 * The value is loaded inside the lambda, so it comes after the object.
 */
fun MethodWriterWrapper.asmFieldSet(obj: MethodValue, name: String, value: MethodValue) = asmFieldSet(obj, name) { asmLoadValue(value) }

// The field is written with the type that value leaves on the stack.
fun MethodWriterWrapper.asmFieldSet(obj: MethodValue, name: String, value: () -> Type) {
    // The object goes first and the value second, the order putfield takes them in; the field
    // descriptor is the value's stack type.
    val owner = asmLoadValue(obj)
    genAdapter.putField(owner, name, value())
}

// endregion

// region casts, math, arrays, stack

inline fun <reified T : Any> MethodWriterWrapper.asmCheckCast(value: MethodValue): Type =
    asmLoadValue(value).asmCheckCast(Type.getType(T::class.javaObjectType))

/**
 * Loads the value, then casts it to T's boxed class, so `Int` casts to java.lang.Integer.
 */
inline fun <reified T : Any> MethodWriterWrapper.asmCheckCaster(value: MethodValue) = MethodValue.Pusher { asmCheckCast<T>(value) }

// casts what is already on the stack
inline fun <reified T : Any> MethodWriterWrapper.asmCheckCaster(onStack: Type) =
    MethodValue.Pusher { onStack.asmCheckCast(Type.getType(T::class.javaObjectType)) }

/**
 * A Pusher form: the numeric conversion of value to the target type is emitted only where it is
 * loaded.
 */
fun MethodWriterWrapper.asmNumCaster(value: MethodValue, to: Type) = MethodValue.Pusher(AsmNumCaster(this, value, to))

fun MethodWriterWrapper.asmMath(onStack: Type, op: Int, value: MethodValue): Type {
    // With onStack INT, ADD and an int value, the value is pushed and iadd combines the two,
    // leaving INT.
    require(op in GENERATOR_ADAPTER_MATH_OPS) { "op is not in range" }
    asmLoadValue(value)
    genAdapter.math(op, onStack)
    return onStack
}

// both operands are already on the stack
fun MethodWriterWrapper.asmMath(op: Int, type: Type): Type = type.also { genAdapter.math(op, it) }

// items are MethodValues or pushers (() -> Type)
fun MethodWriterWrapper.asmArr(itemType: Type, items: Collection<*>): Type {
    // Each item is stored through DUP (array), index, value and arrayStore, which leaves the array
    // on the stack. An INT item type returns `[I`. Any item that is neither a MethodValue nor a
    // Function0 fails its cast.
    genAdapter.push(items.size)
    genAdapter.newArray(itemType)
    items.forEachIndexed { i, item ->
        genAdapter.dup()
        genAdapter.push(i)
        if (item is MethodValue) asmLoadValue(item) else (item as Function0<*>)()
        genAdapter.arrayStore(itemType)
    }
    return Type.getType("[" + itemType.descriptor)
}

fun MethodWriterWrapper.asmBox(value: MethodValue, boxedType: Type): Type {
    // The boxing call follows the loaded value's type, but the returned type is the one the caller
    // passed, and it is not checked.
    genAdapter.valueOf(asmLoadValue(value))
    return boxedType
}

fun MethodWriterWrapper.asmDup() = genAdapter.dup()

fun MethodWriterWrapper.asmReturnValue(value: MethodValue) {
    asmLoadValue(value)
    genAdapter.returnValue()
}

fun MethodWriterWrapper.asmReturnValueFromStack() = genAdapter.returnValue()

// endregion

// region control flow

infix fun MethodValue.asmLT(that: MethodValue) = MethodValueComparison(this, MethodValueCompareOp.LT, that)
/**
 * Builds a greater-or-equal comparison for asmIfCmp, as asmLT does for less-than.
 */
infix fun MethodValue.asmGE(that: MethodValue) = MethodValueComparison(this, MethodValueCompareOp.GE, that)

// body runs when the comparison holds: the jump over it tests the reversed comparison
fun MethodWriterWrapper.asmIfCmp(cmp: MethodValueComparison, body: () -> Unit) {
    val skip = genAdapter.newLabel()
    // The left operand's type selects the compare instruction for both operands.
    val type = asmLoadValue(cmp.left)
    asmLoadValue(cmp.right)
    // For `a asmLT b` the jump tests GE, skipping the body unless a < b.
    genAdapter.ifCmp(type, cmp.op.reversed.generatorAdapterMode, skip)
    body()
    genAdapter.mark(skip)
}

fun MethodWriterWrapper.asmIf(cond: MethodValue, body: () -> Unit) {
    val skip = genAdapter.newLabel()
    asmLoadValue(cond)
    // The condition must leave an int-like value on the stack; zero jumps past the body.
    genAdapter.ifZCmp(GeneratorAdapter.EQ, skip)
    body()
    genAdapter.mark(skip)
}

fun MethodWriterWrapper.asmIfElse(cond: MethodValue, onTrue: () -> Unit, onFalse: () -> Unit) {
    val onFalseLabel = genAdapter.newLabel()
    val endLabel = genAdapter.newLabel()
    asmLoadValue(cond)
    genAdapter.ifZCmp(GeneratorAdapter.EQ, onFalseLabel)
    onTrue()
    // Without this jump, the true branch would fall through into the false branch.
    genAdapter.goTo(endLabel)
    genAdapter.mark(onFalseLabel)
    onFalse()
    genAdapter.mark(endLabel)
}

fun MethodWriterWrapper.asmIfNotNull(value: MethodValue, body: () -> Unit) {
    val skip = genAdapter.newLabel()
    asmLoadValue(value)
    // A null value jumps past the body; either way the tested value is consumed.
    genAdapter.ifNull(skip)
    body()
    genAdapter.mark(skip)
}

// endregion
