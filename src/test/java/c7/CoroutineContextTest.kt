package c7

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test

class CoroutineContextTest {
    private object KeyA : CoroutineContext.c_2<Named>
    private object KeyB : CoroutineContext.c_2<Named>
    private object KeyC : CoroutineContext.c_2<Named>

    private class Named(val name: String, override val key: CoroutineContext.c_2<*>) : CoroutineContext.Element {
        override fun toString() = name
    }

    private open class Interceptor(val name: String) : ContinuationInterceptor {
        override val key: CoroutineContext.c_2<*> get() = ContinuationInterceptor
        override fun <T> P(continuation: d_2<T>): d_2<T> = continuation
        override fun W(continuation: d_2<*>) {}
        override fun toString() = name
    }

    private class OtherInterceptor : Interceptor("other")

    private object InterceptorKey : b_2<ContinuationInterceptor, Interceptor>(ContinuationInterceptor, { it as? Interceptor })
    private object OtherKey : b_2<ContinuationInterceptor, OtherInterceptor>(ContinuationInterceptor, { it as? OtherInterceptor })

    private val a = Named("a", KeyA)
    private val b = Named("b", KeyB)
    private val c = Named("c", KeyC)

    private fun names(context: CoroutineContext) = context.S("") { acc, element -> acc + element }

    @Test
    fun plusGetMinusKeyAndFold() {
        val context = a.q(b)
        assertSame(a, context[KeyA])
        assertSame(b, context[KeyB])
        assertNull(context[KeyC])
        assertEquals("ab", names(context))
        assertEquals("[a, b]", context.toString())

        val replaced = context.q(Named("a2", KeyA))
        assertEquals("ba2", names(replaced))
        assertSame(context, context.n(KeyC))
        // one element left stands alone, not in a chain
        assertSame(b, context.n(KeyA))
        assertSame(h_2, a.n(KeyA))
        assertSame(a, h_2.q(a))
        assertSame(a, a.q(h_2))
    }

    @Test
    fun interceptorStaysLast() {
        val interceptor = Interceptor("i")
        assertEquals("abi", names(a.q(interceptor).q(b)))
        assertEquals("bi", names(interceptor.q(b)))
        assertSame(interceptor, a.q(interceptor).q(b)[ContinuationInterceptor])
    }

    @Test
    fun chainsWithTheSameElementsAreEqualInAnyOrder() {
        assertEquals(a.q(b).q(c), c.q(a).q(b))
        assertEquals(a.q(b).q(c).hashCode(), c.q(a).q(b).hashCode())
        assertNotEquals(a.q(b), a.q(c))
        assertNotEquals(a.q(b), a.q(b).q(c))
    }

    @Test
    fun polymorphicKeyFindsAndRemovesTheInterceptorOfItsType() {
        val interceptor = Interceptor("i")
        assertSame(interceptor, interceptor[InterceptorKey])
        assertSame(h_2, interceptor.n(InterceptorKey))
        assertNull(interceptor[OtherKey])
        assertSame(interceptor, interceptor.n(OtherKey))
        assertSame(interceptor, interceptor[ContinuationInterceptor])
        assertSame(h_2, interceptor.n(ContinuationInterceptor))
        assertEquals("a", names(a.q(interceptor).n(InterceptorKey)))
    }
}
