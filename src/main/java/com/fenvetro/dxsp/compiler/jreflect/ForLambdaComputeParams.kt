/*
 * Keeps a private function mapping a local method value to its type descriptor.
 */
package com.fenvetro.dxsp.compiler.jreflect

import com.fenvetro.dxsp.MethodValue

private val ForLambdaComputeParams: (MethodValue.Local) -> CharSequence = { it.type.descriptor }
