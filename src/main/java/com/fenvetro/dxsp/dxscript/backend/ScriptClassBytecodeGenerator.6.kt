package com.fenvetro.dxsp.dxscript.backend

import com.fenvetro.dxsp.KotlinAsmBasedCompiler
import com.fenvetro.dxsp.MethodWriterWrapper
import com.fenvetro.dxsp.asmFieldGetter
import com.fenvetro.dxsp.asmInvoke
import com.fenvetro.dxsp.asmInvoker
import com.fenvetro.dxsp.type.PrimType
import com.fenvetro.dxsp.type.ValueType

class ScriptClassBytecodeGenerator : KotlinAsmBasedCompiler() {

    /**
     * Emits bytecode that copies an init series into a declared series, choosing the copy method
     * by the expression's value type; both names are field names resolved by asmFieldGetter.
     */
    private fun MethodWriterWrapper.genCopier(exprType: ValueType, declaredSeriesName: String, initSeriesName: String) {
        val declaredSeriesPusher = asmFieldGetter(declaredSeriesName)
        val initSeriesPusher = asmFieldGetter(initSeriesName)
        // The declared series is the receiver; the value read from the init series is its argument.
        when (exprType) {
            // BOOL and NUM use primitive copy and storage methods; every other type, including
            // non-primitive ones, falls through to the object variants.
            PrimType.BOOL -> asmInvoke(
                declaredSeriesPusher, ScriptSeries::copyBool, asmInvoker(initSeriesPusher, ScriptSeries::boolValues)
            )
            PrimType.NUM -> asmInvoke(
                declaredSeriesPusher, ScriptSeries::copyDouble, asmInvoker(initSeriesPusher, ScriptSeries::numValues)
            )
            else -> asmInvoke(
                declaredSeriesPusher, ScriptSeries::copyObject, asmInvoker(initSeriesPusher, ScriptSeries::otherValues)
            )
        }
    }
}
