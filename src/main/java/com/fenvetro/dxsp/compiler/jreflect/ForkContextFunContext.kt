/*
 * Exposes a module-internal property reference to ForkContext's funContext.
 */
package com.fenvetro.dxsp.compiler.jreflect

import com.fenvetro.dxsp.ji.ForkContext

internal val funContextGetter = ForkContext::funContext
