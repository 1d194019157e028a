package com.fenvetro.dxsp.ji

class JvmClassSourceCode private constructor(
    val sourceClass: Class<*>,
    fn: Fun,
) : JvmReflectSourceCode(fn.module, fn.name.ifEmpty { sourceClass.simpleName }, fn.doc) {

    override val sourceCodeId: String get() = sourceClass.name

    companion object {
        /**
         * Reads module, name and doc from the [Fun] annotation of [clazz].
         */
        @JvmStatic
        fun of(clazz: Class<*>): JvmClassSourceCode =
            JvmClassSourceCode(clazz, requireNotNull(clazz.getAnnotation(Fun::class.java)) { "no @Fun on $clazz" })
    }
}
