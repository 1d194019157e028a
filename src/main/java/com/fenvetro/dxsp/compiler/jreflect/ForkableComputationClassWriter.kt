/*
 * Fills in a generated computation class when called with a ClassWriterWrapper. It annotates the
 * class with the script's module, name, kind and doc. It then declares public fields in this
 * order: an optional context field, one field per parameter and an output field, each with its own
 * annotation. Last, it adds a no-arg constructor and overrides compute and fork.
 */
package com.fenvetro.dxsp.compiler.jreflect

import com.fenvetro.dxsp.ClassWriterWrapper
import com.fenvetro.dxsp.ScriptMetaImpl
import com.fenvetro.dxsp.asmConstructor
import com.fenvetro.dxsp.asmOverride
import com.fenvetro.dxsp.ji.Computation
import com.fenvetro.dxsp.type.FunTypeImpl
import org.objectweb.asm.Opcodes
import org.objectweb.asm.Type

internal class ForkableComputationClassWriter(
    val impl: JvmReflectElementSource.JvmReflectCompilerImpl,
    private val scriptMeta: ScriptMetaImpl,
    val meta: ReflectMeta.ForMethod,

    val funCtxFieldName: String,
    val paramFieldNames: List<String>,
    val paramConfigs: ArrayList<ReflectParamMeta>,
    val params: List<FunTypeImpl.AbstractParam>,
    val outFieldName: String,
    val outFieldAsmType: Type,
    private val funType: FunTypeImpl
) : (ClassWriterWrapper) -> Unit {
    override fun invoke(asmClassWriter: ClassWriterWrapper) {
        val av0 = asmClassWriter.classWriter.visitAnnotation(impl.FUN_ASM_DESC, true)
        av0.visit("module", scriptMeta.moduleName)
        av0.visit("name", scriptMeta.simpleName)
        av0.visitEnum("kind", impl.FUN_KIND_DESC, scriptMeta.type.kind.name)
        av0.visit("doc", scriptMeta.docString ?: "")
        av0.visitEnd()

        // The context field is declared only when the method meta requests context injection, and
        // it is named with the name passed in.
        if (meta.injectCtx) {
            val fv = asmClassWriter.classWriter.visitField(
                Opcodes.ACC_PUBLIC,
                funCtxFieldName,
                impl.FUN_CONTEXT_ASM_TYPE.descriptor,
                null,
                null
            )
            val fav = fv.visitAnnotation(impl.CTX_ASM_DESC, true)
            fav.visitEnd()
            fv.visitEnd()
        }


        // paramFieldNames, paramConfigs and params are read at the same index, so the two other
        // lists must be at least as long as paramFieldNames or the lookup throws.
        paramFieldNames.forEachIndexed { idx, name ->
            val cfg = paramConfigs[idx]
            val param = params[idx]
            val fv = asmClassWriter.classWriter.visitField(Opcodes.ACC_PUBLIC, name, cfg.targetAsmType.descriptor, null, null)
            // Const parameters get only a name and a doc, while the other parameters also record
            // size, value type and backing class.
            if (param.isConst) {
                val fav = fv.visitAnnotation(impl.CONST_IN_ASM_DESC, true)
                fav.visit("name", cfg.explicitName ?: "<unnamed>")
                fav.visit("doc", cfg.docString ?: "")
                fav.visitEnd()
            } else {
                val fav = fv.visitAnnotation(impl.IN_ASM_DESC, true)
                fav.visit("name", cfg.explicitName ?: "<unnamed>")
                // When the size or the backing class is absent, the annotation stores "1" or the
                // void type in its place.
                fav.visit("size", cfg.size?.encode() ?: "1")
                fav.visit("type", cfg.valueType.typeName)
                fav.visit("classType", cfg.backingClass?.let { Type.getType(it) } ?: Type.VOID_TYPE)
                fav.visit("doc", cfg.docString ?: "")
                fav.visitEnd()
            }
            fv.visitEnd()
        }
        run {
            val fv = asmClassWriter.classWriter.visitField(Opcodes.ACC_PUBLIC, outFieldName, outFieldAsmType.descriptor, null, null)
            val fav = fv.visitAnnotation(impl.DEFAULT_OUT_ASM_DESC, true)
            fav.visit("type", funType.resultType.typeName)
            fav.visit("doc", scriptMeta.resultDocString ?: "")
            fav.visitEnd()
            fv.visitEnd()
        }
        asmClassWriter.asmConstructor(body = NoArgConstructorInvoker)
        // The compute writer receives the same field names, configs and params, so its generated
        // body refers to the fields declared above.
        asmClassWriter.asmOverride(Computation::compute, ForkableComputationOverrideWriter(
            impl, meta, outFieldName, outFieldAsmType, funCtxFieldName, paramConfigs, paramFieldNames, params))
        // The fork writer gets this object itself, which gives it access to every public property.
        asmClassWriter.asmOverride(impl.COMPUTATION_FORK, ForkableComputationMethodWriter(this))
    }

}
