package com.fenvetro.dxsp

import com.fenvetro.dxsp.ji.FunContext
import com.fenvetro.dxsp.type.PrimType
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test

class DomainSeriesDelegateTest {
    /**
     * Values held outside the process, indexed by tick; offset counts back from the current tick.
     * The script computes before history exists, so a tick before the first reads NaN.
     */
    private class ListDelegate(val values: List<Double>) : DomainSeriesDelegate {
        /**
         * Records the history length the engine asks for.
         */
        var size = 0
        override fun ensureSize(size: Int) { this.size = size }
        /**
         * Offset 0 is the current tick; an index outside the list, negative ones included, reads
         * NaN.
         */
        override fun getValueAsDouble(ctx: FunContext, offset: Int) = values.getOrElse(ctx.currentTick - offset) { Double.NaN }
        /**
         * Any nonzero value, NaN included, reads as true.
         */
        override fun getValueAsBoolean(ctx: FunContext, offset: Int) = getValueAsDouble(ctx, offset) != 0.0
        override fun getValue(ctx: FunContext, offset: Int): Any? = getValueAsDouble(ctx, offset)
        /**
         * Returns itself, so every fork reads the same outside values.
         */
        override fun fork(newCtx: FunContext) = this
    }

    @Test
    fun scriptReadsDelegatedSeriesWithHistory() {
        val delegate = ListDelegate(listOf(1.0, 2.0, 3.0, 4.0))
        val builder = newShellBuilder()
        builder.addDomainSeriesTemplate(
            builder.createDomainSeriesTemplateBuilder().setFullName("data.ext").setResultType(PrimType.NUM)
                .setDelegateProvider { _, _ -> delegate }.build()
        )
        val process = builder.build().valueOrThrow.compile("out = ext * 10 + ext[2]").createProcess().valueOrThrow
        // ext[2] needs the current value and two before it, so the engine asked for 3.
        assertEquals(3, delegate.size)
        // Ticks 0 and 1 have no value two ticks back.
        assertEquals(listOf(null, null, 31.0, 42.0), process.run(List(4) { 0.0 }).map { it?.get("") })
        val ext = process.getAllDomainSeries("data.ext").single()
        // The script may read this series, but the caller cannot set it.
        assertThrows(UnsupportedOperationException::class.java) { ext.currentValueAsDouble = 1.0 }
    }
}
