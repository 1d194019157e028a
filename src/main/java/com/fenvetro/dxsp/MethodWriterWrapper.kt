/*
 * Emits one method's bytecode through an ASM GeneratorAdapter, offering Type-receiver helpers that
 * push arguments, invoke virtual or interface methods, cast and return. Most helpers return the
 * Type left on the operand stack, or VOID_TYPE when nothing remains, so calls chain. Locals
 * collected in the locals list get debug entries only when finish closes the method, so finish
 * must follow all emitted code.
 */
package com.fenvetro.dxsp

import kotlin.reflect.KFunction

import org.objectweb.asm.Label
import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Type
import org.objectweb.asm.commons.GeneratorAdapter
import org.objectweb.asm.commons.Method

class MethodWriterWrapper internal constructor(
        internal val cww: ClassWriterWrapper,
        val genAdapter: GeneratorAdapter,
        private val mainVisitor: MethodVisitor,
        internal val params: Map<String, MethodParamInfo>
) {
    val locals = ArrayList<LocalInfo>()
    /**
     * Guards finish so a second call cannot emit the local table and endMethod twice.
     */
    private var isFinished = false

    data class LocalInfo(val index: Int, val name: String, val desc: String, val start: Label)

    val thisType get() = cww.thisType

    val asmThisPusher: MethodValue.Pusher by lazy(LazyThreadSafetyMode.NONE) {
        MethodValue.Pusher {
            genAdapter.loadThis()
            cww.thisType
        }
    }

    fun finish() {
        if (isFinished) return
        isFinished = true
        // Marked after the last instruction, so each local's debug range runs from its own start
        // label to the method's end.
        val end = genAdapter.mark()
        locals.forEach {
            mainVisitor.visitLocalVariable(it.name, it.desc, null, it.start, end, it.index)
        }
        genAdapter.endMethod()
    }


    // region asmXXX

    operator fun Type.minus(that: MethodValue) = asmMath(this, GeneratorAdapter.SUB, that)
    operator fun Type.plus(that: MethodValue) = asmMath(this, GeneratorAdapter.ADD, that)
    /**
     * The MethodValue forms first push the left operand via asmLoadValue and use its returned
     * Type.
     */
    operator fun MethodValue.minus(that: MethodValue) = asmMath(asmLoadValue(this), GeneratorAdapter.SUB, that)
    operator fun MethodValue.plus(that: MethodValue) = asmMath(asmLoadValue(this), GeneratorAdapter.ADD, that)


    /**
     * For an int-returning method, popResult false yields INT_TYPE; popResult true pops the value
     * and yields VOID_TYPE.
     */
    fun Type.asmInvoke(method: Method, vararg args: MethodValue, popResult: Boolean = false): Type {
        if (this == Type.VOID_TYPE) throw IllegalArgumentException("Cannot invoke method on void")
        val hasResult = method.returnType != Type.VOID_TYPE
        asmLoadArgs(args)
        genAdapter.invokeVirtual(this, method)
        if (popResult && hasResult) genAdapter.pop()
        return if (!popResult && hasResult) method.returnType else Type.VOID_TYPE
    }

    fun Type.asmInvoke(func: KFunction<*>, vararg args: MethodValue, popResult: Boolean = false) =
            asmInvoke(funToMethod(func), *args, popResult = popResult)

    fun Type.asmInterfaceInvoke(method: Method, vararg args: MethodValue, popResult: Boolean = false): Type {
        val returnType = method.returnType
        val hasResult = returnType != Type.VOID_TYPE
        asmLoadArgs(args)
        genAdapter.invokeInterface(this, method)
        if (popResult && hasResult) genAdapter.pop()
        return if (!popResult && hasResult) returnType else Type.VOID_TYPE
    }

    fun Type.asmInterfaceInvoke(func: KFunction<*>, vararg args: MethodValue, popResult: Boolean = false) =
            asmInterfaceInvoke(funToMethod(func), *args, popResult = popResult)


    /**
     * A VOID receiver is rejected because no value is on the stack to cast; the result is castTo,
     * not the receiver.
     */
    fun Type.asmCheckCast(castTo: Type): Type = this.apply {
        require(this!= Type.VOID_TYPE)
        genAdapter.checkCast(castTo)
    }.let { castTo }

    /**
     * The receiver is unused; returnValue picks the return opcode from the method's declared
     * return type.
     */
    fun Type.asmReturnValueFromStack() {
        genAdapter.returnValue()
    }


    // endregion




}
