/*
 * Builds a shell from default options, a fresh type factory and an empty prelude, with ShellImpl's
 * class loader as parent, applies core configuration, then returns the result or throws.
 */
package com.fenvetro.dxsp

import com.fenvetro.dxsp.type.ValueTypeFactory

class ShellService : Shell.Service {
  override fun load(): ShellImpl {
    val rootClassLoader = ShellImpl::class.java.classLoader!!

    val shellContext = ShellContext(
      opts = ShellOpts(),
      typeFactory = ValueTypeFactory(),
      prelude = ShellPrelude(),
      classLoaderParent = rootClassLoader
    )

    val moduleContext = ShellModuleContext()

    val impl = ShellImpl.BuilderImpl(shellContext, moduleContext)
    impl.configureCore()

    return impl.build().valueOrThrow
  }
}
