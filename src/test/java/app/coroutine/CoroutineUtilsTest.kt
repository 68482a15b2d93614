/*
 * Exercises the package's coroutine helpers on suspend functions with a String receiver. Each
 * coroutine is started by hand, and its Result is read through a completion continuation.
 */
package app.coroutine

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.Continuation
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineName
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Test

/**
 * Never suspends, so a coroutine running it completes inside the first resume.
 */
private suspend fun String.lengthPlusOne(): Int = length + 1

class CoroutineUtilsTest {
    /**
     * Starts the block on the receiver "abc" and returns the Result its completion received.
     * Because the blocks here never suspend, that is set before resume returns, and null would
     * mean the coroutine suspended.
     */
    private fun <T> run(block: suspend String.() -> T, context: CoroutineContext): Result<T>? {
        var result: Result<T>? = null
        block.createCoroutineUnintercepted("abc", Continuation(context) { result = it }).resume(Unit)
        return result
    }

    @Test
    fun runsASuspendFunctionWithReceiverToItsResult() {
        // a lambda builds its own state machine; a function reference is wrapped
        assertEquals(3, run({ length }, EmptyCoroutineContext)!!.getOrThrow())
        assertEquals(4, run(String::lengthPlusOne, EmptyCoroutineContext)!!.getOrThrow())
        assertEquals(4, run(String::lengthPlusOne, CoroutineName("named"))!!.getOrThrow())
        // A thrown error comes back as a failed Result instead of escaping resume.
        val failure = run<Int>({ error("boom") }, CoroutineName("named"))!!
        assertEquals("boom", failure.exceptionOrNull()!!.message)
    }

    @Test
    fun interceptedGoesThroughTheContextInterceptor() {
        var intercepted = 0
        val interceptor = object : AbstractCoroutineContextElement(ContinuationInterceptor), ContinuationInterceptor {
            override fun <T> interceptContinuation(continuation: Continuation<T>): Continuation<T> {
                // Counts each call and returns a new wrapper, so a returned object that differs
                // shows the interceptor was used.
                intercepted++
                return Continuation(continuation.context) { continuation.resumeWith(it) }
            }
        }
        val reference: suspend String.() -> Int = String::lengthPlusOne
        val coroutine = reference.createCoroutineUnintercepted("abc", Continuation(interceptor) {})
        assertNotSame(coroutine, coroutine.intercepted())
        assertEquals(1, intercepted)
        val plain = Continuation<Unit>(EmptyCoroutineContext) {}
        // With no interceptor in the context, the same continuation comes back.
        assertSame(plain, plain.intercepted())
    }
}
