package c7

/**
 * A coroutine context element that intercepts continuations.
 */
public interface ContinuationInterceptor : CoroutineContext.Element {
    /**
     * The key that defines the context interceptor.
     */
    public companion object b_2 : CoroutineContext.c_2<ContinuationInterceptor>

    /**
     * Intercepts the given [continuation] and returns the continuation to use instead.
     */
    public fun <T> P(continuation: d_2<T>): d_2<T>

    /**
     * Releases the given [continuation] after interception.
     */
    public fun W(continuation: d_2<*>)

    @Suppress("UNCHECKED_CAST")
    public override operator fun <E : CoroutineContext.Element> get(key: CoroutineContext.c_2<E>): E? {
        /**
         * For a c7.b_2 key, key.a on this key decides the match and key.b supplies the result,
         * which may be null.
         */
        if (key is c7.b_2<*, *>) {
            return if (key.a(this.key)) key.b(this) as? E else null
        }
        @Suppress("UNCHECKED_CAST")
        return if (b_2 === key) this as E else null
    }

    public override fun n(key: CoroutineContext.c_2<*>): CoroutineContext {
        return if (key is c7.b_2<*, *>) {
            // Removed only if key.b also yields a value for this element; otherwise this element
            // is kept.
            if (key.a(this.key) && key.b(this) != null)
                h_2 else this
        } else {
            if (b_2 === key) h_2 else this
        }
    }
}
