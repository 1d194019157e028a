package com.fenvetro.dxsp

import com.fenvetro.dxsp.type.ArrTypeImpl
import com.fenvetro.dxsp.type.PrimType
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class RingBufferTest {
    @Test
    fun `history by offset, and a fork keeps values but runs on its own`() {
        val tick = SeriesTick()
        // Size 3 keeps the current value and the two before it.
        val buf = NumRingBuffer(tick).apply { ensureSize(3) }
        for (v in listOf(1.0, 2.0, 3.0, 4.0)) {
            buf.setCurrentValueAsDouble(v)
            // The tick does not advance after 4, so 4 stays current and isSetOnCurrentTick holds.
            if (v < 4.0) tick.inc()
        }
        // Tick 3 holds 4; the size-3 ring still holds 3 and 2 one and two ticks back.
        assertEquals(listOf(4.0, 3.0, 2.0), (0..2).map { buf.getValueAsDouble(it) })
        assertTrue(buf.isSetOnCurrentTick())
        // ensureSize after the first set is ignored.
        buf.ensureSize(10)
        assertEquals(3, buf.getSize())

        val forkTick = tick.fork()
        // The fork runs on its own copy of the tick, so advancing it leaves the original at tick
        // 3.
        val fork = buf.fork(FunContextImpl(forkTick, null))
        assertTrue(fork.isSetOnCurrentTick())
        assertEquals(listOf(4.0, 3.0, 2.0), (0..2).map { fork.getValueAsDouble(it) })
        forkTick.inc()
        fork.setCurrentValueAsDouble(5.0)
        assertEquals(listOf(5.0, 4.0, 3.0), (0..2).map { fork.getValueAsDouble(it) })
        // The original neither moved nor saw the fork's write.
        assertEquals(listOf(4.0, 3.0, 2.0), (0..2).map { buf.getValueAsDouble(it) })

        // Before any write every offset reads NaN.
        assertTrue(NumRingBuffer(SeriesTick()).getValueAsDouble(0).isNaN())
    }

    @Test
    fun `an array-typed buffer forks before its history is full, with its own copies`() {
        val tick = SeriesTick()
        // Holds arrays, so the fork must not share the written array with the caller.
        val buf = AnyRingBuffer(ArrTypeImpl(PrimType.NUM), tick).apply { ensureSize(3) }
        val arr = doubleArrayOf(1.0, 2.0)
        buf.setCurrentValue(arr)
        // Only one of three slots is written.
        val fork = buf.fork(FunContextImpl(tick.fork(), null))
        val copy = fork.getValue(0) as DoubleArray
        assertArrayEquals(arr, copy)
        // An unwritten slot of an object buffer reads null, where a number buffer reads NaN.
        assertNull(fork.getValue(1))
        arr[0] = 9.0
        assertEquals(1.0, copy[0])
    }
}
