/*
 * Carries the descriptive data for one callable target that is shared by both kinds: a name,
 * script metadata, a parameter list and an optional default result field name. ForClass describes
 * a target backed by a class, with an optional post-construct method, the fields that receive
 * parameters and an optional field for injecting a function context. ForMethod describes a target
 * backed by a compute method, with its receiver's ASM type. Being sealed, it lets consumers branch
 * exhaustively over these two cases.
 */
package com.fenvetro.dxsp.compiler.jreflect

import com.fenvetro.dxsp.ScriptMetaImpl
import java.util.ArrayList
import org.objectweb.asm.Type
import org.objectweb.asm.commons.Method

sealed class ReflectMeta(
    val javishName: String,
    val scriptMeta: ScriptMetaImpl,
    val params: ArrayList<ReflectParamMeta>,
    val defaultResultFieldName: String?
) {
    class ForClass(
        javishName: String,
        scriptMeta: ScriptMetaImpl,
        params: ArrayList<ReflectParamMeta>,
        defaultResultFieldName: String?,
        val srcClass: Class<*>,
        val postConstructMethod: Method?,
        val postConstructRequiresCtx: Boolean,
        val paramFieldNames: ArrayList<String>,
        val injectFunCtxFieldName: String?
    ) : ReflectMeta(javishName, scriptMeta, params, defaultResultFieldName)

    class ForMethod(
        javishName: String,
        scriptMeta: ScriptMetaImpl,
        params: ArrayList<ReflectParamMeta>,
        defaultResultFieldName: String?,
        val computeReceiverAsmType: Type,
        val computeMethod: Method,
        val setResultMethod: Method,
        val injectCtx: Boolean
    ) : ReflectMeta(javishName, scriptMeta, params, defaultResultFieldName)
}
