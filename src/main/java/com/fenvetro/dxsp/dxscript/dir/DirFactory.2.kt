package com.fenvetro.dxsp.dxscript.dir

/**
 * Creates DIR instances.
 */
abstract class DirFactory<out A> {
    /**
     * Provides the annotation used when none is given explicitly.
     */
    abstract fun createDefaultAnnotation(): A
}

/**
 * Runs [block] on a factory whose default annotation is supplied by [provideAnnotation].
 */
fun <A, R> dir(provideAnnotation: () -> A, block: DirFactory<A>.() -> R): R {
    val factory = object : DirFactory<A>() {
        // Calls provideAnnotation on every request, so each default annotation is produced fresh
        // rather than cached.
        override fun createDefaultAnnotation(): A = provideAnnotation()
    }
    // Returns whatever block returns, with the factory as its receiver.
    return with(factory) { block() }
}
