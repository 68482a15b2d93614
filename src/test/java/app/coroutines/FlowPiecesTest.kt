/*
 * Checks the project's flow building blocks by running each one directly, mostly inside
 * runBlocking, and comparing the values or objects that come out. Fusable.fuse is driven through
 * its default-argument bridge to show which arguments the mask replaces.
 */
package app.coroutines

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.toList
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class FlowPiecesTest {
    @Test
    fun transformFlowPassesTheUpstreamThroughAndFusesThroughCreate() = runBlocking {
        // The context, -3 and SUSPEND are the same values Fusable's bridge fills in as defaults in
        // the last test.
        val flow = TransformFlow(flowOf(1, 2, 3), EmptyCoroutineContext, -3, BufferOverflow.SUSPEND)
        assertEquals(listOf(1, 2, 3), flow.toList())
        // buffer on a TransformFlow yields another TransformFlow rather than a wrapper around it,
        // with the same values.
        val fused = flow.buffer(1)
        assertTrue(fused is TransformFlow<*>)
        assertEquals(listOf(1, 2, 3), fused.toList())
    }

    @Test
    fun functionCollectorSendsEachValueToItsChannel() = runBlocking {
        val channel = Channel<Int>(Channel.UNLIMITED)
        flowOf(4, 5).collect(FunctionCollector(channel))
        // Closing is needed before toList, which otherwise waits for more elements; the unlimited
        // capacity keeps the sends made during collect from suspending.
        channel.close()
        assertEquals(listOf(4, 5), channel.toList())
    }

    @Test
    fun safeCollectorWrapsAllButFunctionCollectors() = runBlocking {
        val function = FunctionCollector(Channel<Int>(1))
        // A FunctionCollector comes back as the same object, unwrapped.
        assertSame(function, FlowContextKt.safeCollector(function, coroutineContext))

        val seen = mutableListOf<Int>()
        val plain = FlowCollector<Int> { seen += it }
        @Suppress("UNCHECKED_CAST")
        val safe = FlowContextKt.safeCollector(plain, coroutineContext) as FlowCollector<Int>
        assertNotSame(plain, safe)
        // An emit through the wrapper still reaches the plain collector.
        safe.emit(9)
        assertEquals(listOf(9), seen)
    }

    @Test
    fun withContextUndispatchedRunsTheBlockUnderTheGivenContext() = runBlocking {
        val block: suspend (Int) -> String = { value ->
            kotlin.coroutines.coroutineContext[CoroutineName]!!.name + value
        }
        // The raw continuation is handed to withContextUndispatched, which runs the block with 5
        // under CoroutineName("ctx"); "ctx5" shows that both the value and the context reached it.
        val result = suspendCoroutineUninterceptedOrReturn<String> { continuation ->
            @Suppress("UNCHECKED_CAST")
            FlowContextKt.withContextUndispatched(CoroutineName("ctx"), 5, null,
                block as Function2<Int, Continuation<String>, Any?>, continuation)
        }
        assertEquals("ctx5", result)
    }

    @Test
    fun fuseDefaultsApplyByMaskAndSuperCallsAreRefused() {
        var args: List<Any?> = emptyList()
        val fusable = object : Fusable<Int> {
            override fun fuse(p0: CoroutineContext, p1: Int, p2: BufferOverflow): Flow<Int> {
                args = listOf(p0, p1, p2)
                return this
            }

            override suspend fun collect(collector: FlowCollector<Int>) {}
        }
        // Mask 0x7 marks all three arguments as defaulted, so the given ones are ignored; mask 0
        // passes them through unchanged.
        Fusable.DefaultImpls.fuse(fusable, CoroutineName("x"), 8, BufferOverflow.DROP_OLDEST, 0x7, null)
        assertEquals(listOf(EmptyCoroutineContext, -3, BufferOverflow.SUSPEND), args)
        Fusable.DefaultImpls.fuse(fusable, CoroutineName("x"), 8, BufferOverflow.DROP_OLDEST, 0, null)
        assertEquals(listOf(CoroutineName("x"), 8, BufferOverflow.DROP_OLDEST), args)
        try {
            // A non-null last argument marks a super call, which the bridge refuses.
            Fusable.DefaultImpls.fuse(fusable, null, 0, null, 0x7, Any())
            throw AssertionError("super call accepted")
        } catch (expected: UnsupportedOperationException) {
        }
    }
}
