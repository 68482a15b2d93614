/*
 * Tests this package's CoroutineContext classes: lookup, addition and removal by key, fold order,
 * keeping an interceptor last, order-free equality, and polymorphic keys built on
 * AbstractCoroutineContextKey.
 */
package c7

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import kotlin.coroutines.Continuation

class CoroutineContextTest {
    private object KeyA : CoroutineContext.Key<Named>
    private object KeyB : CoroutineContext.Key<Named>
    private object KeyC : CoroutineContext.Key<Named>

    private class Named(val name: String, override val key: CoroutineContext.Key<*>) : CoroutineContext.Element {
        override fun toString() = name
    }

    private open class Interceptor(val name: String) : ContinuationInterceptor {
        override val key: CoroutineContext.Key<*> get() = ContinuationInterceptor
        override fun <T> interceptContinuation(continuation: Continuation<T>): Continuation<T> = continuation
        override fun releaseInterceptedContinuation(continuation: Continuation<*>) {}
        override fun toString() = name
    }

    private class OtherInterceptor : Interceptor("other")

    /**
     * The base key is ContinuationInterceptor and the cast decides the match: InterceptorKey takes
     * any Interceptor, OtherKey only an OtherInterceptor.
     */
    private object InterceptorKey : AbstractCoroutineContextKey<ContinuationInterceptor, Interceptor>(ContinuationInterceptor, { it as? Interceptor })
    private object OtherKey : AbstractCoroutineContextKey<ContinuationInterceptor, OtherInterceptor>(ContinuationInterceptor, { it as? OtherInterceptor })

    private val a = Named("a", KeyA)
    private val b = Named("b", KeyB)
    private val c = Named("c", KeyC)

    /**
     * Folds left to right, so the string shows both which elements are present and their order.
     */
    private fun names(context: CoroutineContext) = context.fold("") { acc, element -> acc + element }

    @Test
    fun plusGetMinusKeyAndFold() {
        val context = a.plus(b)
        assertSame(a, context[KeyA])
        assertSame(b, context[KeyB])
        assertNull(context[KeyC])
        assertEquals("ab", names(context))
        assertEquals("[a, b]", context.toString())

        val replaced = context.plus(Named("a2", KeyA))
        // Adding an element whose key is already present drops the old one and puts the new one at
        // the end: a, b becomes b, a2.
        assertEquals("ba2", names(replaced))
        // Removing a key that is absent returns the same instance.
        assertSame(context, context.minusKey(KeyC))
        // one element left stands alone, not in a chain
        assertSame(b, context.minusKey(KeyA))
        // Removing the last element gives EmptyCoroutineContext itself.
        assertSame(EmptyCoroutineContext, a.minusKey(KeyA))
        assertSame(a, EmptyCoroutineContext.plus(a))
        assertSame(a, a.plus(EmptyCoroutineContext))
    }

    @Test
    fun interceptorStaysLast() {
        val interceptor = Interceptor("i")
        // The interceptor is moved behind b when b is added, so fold meets it last.
        assertEquals("abi", names(a.plus(interceptor).plus(b)))
        assertEquals("bi", names(interceptor.plus(b)))
        assertSame(interceptor, a.plus(interceptor).plus(b)[ContinuationInterceptor])
    }

    @Test
    fun chainsWithTheSameElementsAreEqualInAnyOrder() {
        // Equality and hash code ignore the order the elements were added in.
        assertEquals(a.plus(b).plus(c), c.plus(a).plus(b))
        assertEquals(a.plus(b).plus(c).hashCode(), c.plus(a).plus(b).hashCode())
        assertNotEquals(a.plus(b), a.plus(c))
        // A chain with an extra element is not equal to its subset.
        assertNotEquals(a.plus(b), a.plus(b).plus(c))
    }

    @Test
    fun polymorphicKeyFindsAndRemovesTheInterceptorOfItsType() {
        val interceptor = Interceptor("i")
        assertSame(interceptor, interceptor[InterceptorKey])
        assertSame(EmptyCoroutineContext, interceptor.minusKey(InterceptorKey))
        // A plain Interceptor fails OtherKey's cast, so lookup gives null and removal leaves the
        // context unchanged.
        assertNull(interceptor[OtherKey])
        assertSame(interceptor, interceptor.minusKey(OtherKey))
        assertSame(interceptor, interceptor[ContinuationInterceptor])
        assertSame(EmptyCoroutineContext, interceptor.minusKey(ContinuationInterceptor))
        // The polymorphic key also removes the interceptor from inside a chain.
        assertEquals("a", names(a.plus(interceptor).minusKey(InterceptorKey)))
    }
}
