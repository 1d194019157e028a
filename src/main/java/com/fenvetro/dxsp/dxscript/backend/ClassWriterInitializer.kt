/*
 * Gives the wrapped class a constructor through asmConstructor, with ConstructorBodyWriter
 * emitting the body.
 */
package com.fenvetro.dxsp.dxscript.backend

import com.fenvetro.dxsp.ClassWriterWrapper
import com.fenvetro.dxsp.asmConstructor

internal object ClassWriterInitializer : (ClassWriterWrapper) -> Unit {
        override fun invoke(wrapper: ClassWriterWrapper) {
            wrapper.asmConstructor(body = ConstructorBodyWriter)
        }
    }
