/*
 * Writes a constructor body that passes this to the superclass constructor, whose descriptor is
 * built from an empty parameter list, and then returns.
 */
package com.fenvetro.dxsp.dxscript.backend

import com.fenvetro.dxsp.MethodValue
import com.fenvetro.dxsp.MethodWriterWrapper
import com.fenvetro.dxsp.asmLoadArgsBuildingTypeCsv
import org.objectweb.asm.commons.Method

internal object ConstructorBodyWriter : (MethodWriterWrapper) -> Unit {
        override fun invoke(wrapper: MethodWriterWrapper) {
            val constructorParams = arrayOf<MethodValue>()
            // invokeConstructor consumes this from the stack, so it must be loaded first.
            wrapper.genAdapter.loadThis()

            wrapper.genAdapter.invokeConstructor(
                    wrapper.cww.superType,
                    Method.getMethod(
                            "void <init>(${wrapper.asmLoadArgsBuildingTypeCsv(constructorParams)})"
                    )
            )
            wrapper.genAdapter.returnValue()
        }
    }
