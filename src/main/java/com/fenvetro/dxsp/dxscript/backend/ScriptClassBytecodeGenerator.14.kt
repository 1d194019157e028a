package com.fenvetro.dxsp.dxscript.backend

import com.fenvetro.dxsp.KotlinAsmBasedCompiler
import com.fenvetro.dxsp.MethodValue
import com.fenvetro.dxsp.MethodWriterWrapper
import com.fenvetro.dxsp.asmLoadValue
import com.fenvetro.dxsp.asmMath
import com.fenvetro.dxsp.asmVar
import com.fenvetro.dxsp.compiler.jreflect.ReflectMeta
import com.fenvetro.dxsp.type.FunTypeImpl
import com.fenvetro.dxsp.typesAreEqual
import java.util.ArrayList
import org.objectweb.asm.Type
import org.objectweb.asm.commons.GeneratorAdapter

class ScriptClassBytecodeGenerator(private val binaryMathOpType: FunTypeImpl) : KotlinAsmBasedCompiler() {

    private fun genBackedCallCompute(
        writer: MethodWriterWrapper,
        genCtx: GenCtx,
        depParams: List<FunTypeImpl.AbstractParam>,
        depSrcInfo: ReflectMeta.ForMethod,
        paramTargetVars: ArrayList<MethodValue.Local>,
        depFunType: FunTypeImpl,
        depName: String,
        outTargetVarName: String,
        outTargetVar: MethodValue.Local
    ): Type {
        // The name comes from genCtx.nextCmpVarId to keep generated locals apart.
        val exprVarName = "expr\$${genCtx.nextCmpVarId}"

        // The context is pushed before any parameter so that it lands as the first argument of the
        // compute method.
        if (depSrcInfo.injectCtx) {
            writer.asmLoadValue(genCtx.compCtx.varFunCtx)
        }
        for (param in depParams) {
            val paramIndex = param.index
            val sourceClassParams = depSrcInfo.params[paramIndex]

            val paramType = sourceClassParams.sourceClass
            val outTargetVar = paramTargetVars[paramIndex]

            // Each parameter's field is loaded in depParams order, and that stack order must match
            // the compute method's argument order.
            writer.genAdapter.getField(
                writer.asmLoadValue(writer.asmThisPusher),
                outTargetVar.name!!,
                outTargetVar.type
            )
            // Constant parameters are passed as the raw field value, with no unpacking based on
            // the source class.
            if (param.isConst) continue

            writer.asmUnpackBasedOnSourceClass(paramType, outTargetVar.type)
        }

        // plain binary arithmetic is emitted inline instead of calling the compute method
        val depTypeRetType = if (!depSrcInfo.injectCtx && typesAreEqual(binaryMathOpType, depFunType)) {
            when (depName) {
                "plus" -> {
                    writer.asmMath(GeneratorAdapter.ADD, Type.DOUBLE_TYPE)
                    Type.DOUBLE_TYPE
                }
                "minus" -> {
                    writer.asmMath(GeneratorAdapter.SUB, Type.DOUBLE_TYPE)
                    Type.DOUBLE_TYPE
                }
                "times" -> {
                    writer.asmMath(GeneratorAdapter.MUL, Type.DOUBLE_TYPE)
                    Type.DOUBLE_TYPE
                }
                "div" -> {
                    writer.asmMath(GeneratorAdapter.DIV, Type.DOUBLE_TYPE)
                    Type.DOUBLE_TYPE
                }
                "mod" -> {
                    writer.asmMath(GeneratorAdapter.REM, Type.DOUBLE_TYPE)
                    Type.DOUBLE_TYPE
                }
                else -> {
                    val computeOwner = depSrcInfo.computeReceiverAsmType
                    val computeMethod = depSrcInfo.computeMethod

                    writer.genAdapter.invokeStatic(computeOwner, computeMethod)
                    computeMethod.returnType
                }
            }
        } else {
            val computeOwner = depSrcInfo.computeReceiverAsmType
            val computeMethod = depSrcInfo.computeMethod

            writer.genAdapter.invokeStatic(computeOwner, computeMethod)
            computeMethod.returnType
        }

        // The result type differs by path: always double when inlined, otherwise the compute
        // method's declared return type.
        val retVar = writer.asmVar(depTypeRetType, exprVarName)

        // The target field is pushed before the result because it is the receiver of the interface
        // call to setResultMethod.
        writer.genAdapter.getField(
            writer.asmLoadValue(writer.asmThisPusher),
            outTargetVarName,
            outTargetVar.type
        )
        writer.asmLoadValue(retVar)
        val setResultMethod = depSrcInfo.setResultMethod

        writer.genAdapter.invokeInterface(outTargetVar.type, setResultMethod)
        val setResultRetType = setResultMethod.returnType
        return  if (setResultRetType == Type.VOID_TYPE) setResultRetType else setResultRetType
    }
}
