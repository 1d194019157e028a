/*
 * Writes a generated ScriptClassImpl subclass. Its constructor takes a ScriptMetaImpl and a Map
 * and only forwards both to the superclass constructor. Its newInstance override has a body
 * produced by ScriptClassOverride, which is given this writer as context.
 */
package com.fenvetro.dxsp.dxscript.backend

import com.fenvetro.dxsp.ClassWriterWrapper
import com.fenvetro.dxsp.MethodParam
import com.fenvetro.dxsp.MethodValue
import com.fenvetro.dxsp.ScriptClassImpl
import com.fenvetro.dxsp.ScriptMetaImpl
import com.fenvetro.dxsp.asmConstructor
import com.fenvetro.dxsp.asmLoadArgsBuildingTypeCsv
import com.fenvetro.dxsp.asmOverride
import com.fenvetro.dxsp.asmParam
import org.objectweb.asm.Type
import org.objectweb.asm.commons.Method

internal class ScriptClassImplWriter(
    val generator: ScriptClassBytecodeGenerator,
    val cmpClassName: String,
    val funCtxFieldName: String,
    val genCmpCtx: ScriptClassBytecodeGenerator.GenComputableCtx,
) : (ClassWriterWrapper) -> Unit {
    override fun invoke(asmClassWriter: ClassWriterWrapper) {
        // These names both declare the parameters and look them up through asmParam, so the two
        // uses must stay in sync.
        val paramNames = "meta" to "depFunByUseSymbol"
        asmClassWriter.asmConstructor(
            MethodParam(
                paramNames.first,
                Type.getType(ScriptMetaImpl::class.java)
            ),
            MethodParam(
                paramNames.second,
                Type.getType(Map::class.java)
            )
        ) {
            val params = asmParam(paramNames.first) to asmParam(paramNames.second)

            // passes both constructor parameters on to the super constructor
            genAdapter.loadThis()
            // Loads both parameters and returns their types as a comma-separated list.
            // Method.getMethod parses that list into the super constructor descriptor, so the
            // superclass needs a constructor with a matching (ScriptMetaImpl, Map) signature.
            val argDesc = asmLoadArgsBuildingTypeCsv(arrayOf<MethodValue>(params.first, params.second))
            genAdapter.invokeConstructor(cww.superType, Method.getMethod("void <init>($argDesc)"))
            genAdapter.returnValue()
        }
        asmClassWriter.asmOverride(
            ScriptClassImpl::newInstance,
            ScriptClassOverride(this)
        )
    }
}
