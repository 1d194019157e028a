/*
 * Generates bytecode that looks up a dependency in the object held by the deps local, keyed by a
 * freshly built symbol. It casts the result to ScriptClassImpl and returns that type, so callers
 * know what sits on the stack.
 */
package com.fenvetro.dxsp.dxscript.backend

import com.fenvetro.dxsp.MethodValue
import com.fenvetro.dxsp.MethodWriterWrapper
import com.fenvetro.dxsp.ScriptClassImpl
import com.fenvetro.dxsp.Symbol
import com.fenvetro.dxsp.asmLoadArgs
import com.fenvetro.dxsp.asmLoadValue
import kotlin.jvm.internal.Ref
import org.objectweb.asm.Type

internal class DepValueLoader(
    private val useSymbol: Symbol,
    private val owner: ScriptClassOverride,
    private val wrapper: MethodWriterWrapper,
    private val depsVar: MethodValue.Local,
    private val regionVar: MethodValue.Local,
    private val srcIdVar: MethodValue.Local,
    private val depCounter: Ref.IntRef
) : () -> Type {
    override fun invoke(): Type {
        // looks the new symbol up in the dependency map and casts the result to ScriptClassImpl
        val onStack = wrapper.asmLoadValue(depsVar)
        // The lookup is invoked as an interface call on the deps type that was loaded just before.
        val method = ScriptClassBytecodeGenerator.methodGetObj
        val returnType = method.returnType
        val hasResult = returnType != Type.VOID_TYPE
        wrapper.asmLoadArgs(
            MethodValue.Pusher {
                // The parent generator builds the key from the use symbol plus the region and
                // source id locals.
                with(owner.parent.generator) {
                    wrapper.loadNewSymbol(
                        useSymbol,
                        regionVar,
                        srcIdVar
                    )
                }
            }
        )
        wrapper.genAdapter.invokeInterface(onStack, method)
        val result = if (hasResult) returnType else Type.VOID_TYPE
        val castTo = Type.getType(ScriptClassImpl::class.java)
        // A void lookup method would leave nothing to cast, so it is rejected.
        require(result != Type.VOID_TYPE)
        wrapper.genAdapter.checkCast(castTo)
        return castTo
    }
}
