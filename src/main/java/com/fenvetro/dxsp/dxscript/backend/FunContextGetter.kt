/*
 * Function reference that reads the funContext of a ForkContext as a nullable Any.
 */
package com.fenvetro.dxsp.dxscript.backend

import com.fenvetro.dxsp.ji.ForkContext

internal val FunContextGetter: (ForkContext) -> Any? = ForkContext::funContext
