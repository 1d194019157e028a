/*
 * Fixed single-value buffer: the size stays one, ensureSize is ignored, it always reports itself
 * as set, and forking shares the same instance.
 */
package com.fenvetro.dxsp

abstract class AbstractConstBuffer : AbstractDataBuffer() {
    override fun getSize() = 1
    override fun isConst() = true
    override fun ensureSize(size: Int) {}
    override fun isSetOnCurrentTick() = true

    override fun fork(newCtx: FunContextImpl): AbstractConstBuffer = this

    override fun toString(): String = "const[${getValue(0)}]"
}
