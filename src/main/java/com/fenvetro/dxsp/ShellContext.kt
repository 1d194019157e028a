/*
 * Bundles the options, type factory and prelude used for compiling, plus a lazily created script
 * class loader.
 */
package com.fenvetro.dxsp

import com.fenvetro.dxsp.type.ValueTypeFactory

class ShellContext(
    val opts: ShellOpts,
    val typeFactory: ValueTypeFactory,
    val prelude: ShellPrelude,
    private val classLoaderParent: ClassLoader,
) {
    val scriptClassLoader: ScriptClassLoader by lazy { ScriptClassLoader(classLoaderParent) }
}
