package com.fenvetro.dxsp.ji

import com.fenvetro.dxsp.mergeFullName
import com.fenvetro.dxsp.source.SourceCode
import com.fenvetro.dxsp.type.FunKind

/**
 * Source of a script function written in a JVM language: a static method or a [Computation] class.
 */
abstract class JvmReflectSourceCode internal constructor(
    override val moduleName: String,
    override val simpleName: String,
    val docString: String?,
) : SourceCode {

    override val langName: String get() = LANG_NAME

    val fullName: String get() = mergeFullName(moduleName, simpleName)

    data class Config(val moduleName: String, val name: String, val kind: FunKind, val doc: String)

    companion object {
        const val LANG_NAME = "jvmreflect"

        /**
         * Collects the public methods and nested classes of [clazz] that carry [Fun].
         */
        @JvmStatic
        fun collectAnnotated(clazz: Class<*>): List<JvmReflectSourceCode> {
            // clazz.methods returns only public methods, inherited ones included, so annotated
            // methods of supertypes are collected too.
            val methods = clazz.methods.mapNotNull { m ->
                m.getAnnotation(Fun::class.java)?.let {
                    JvmMethodSourceCode.of(m, Config(it.module, it.name.ifEmpty { m.name }, it.kind, it.doc))
                }
            }
            // clazz.classes returns public member classes, inherited ones included; methods come
            // before classes in the result.
            val classes = clazz.classes.filter { it.isAnnotationPresent(Fun::class.java) }.map { JvmClassSourceCode.of(it) }
            return methods + classes
        }
    }
}
