package c7

import kotlin.coroutines.Continuation

/**
 * A coroutine context element that intercepts continuations.
 */
public interface ContinuationInterceptor : CoroutineContext.Element {
    /**
     * The key that defines the context interceptor.
     */
    public companion object Key : CoroutineContext.Key<ContinuationInterceptor>

    /**
     * Intercepts the given [continuation] and returns the continuation to use instead.
     */
    public fun <T> interceptContinuation(continuation: Continuation<T>): Continuation<T>

    /**
     * Releases the given [continuation] after interception.
     */
    public fun releaseInterceptedContinuation(continuation: Continuation<*>)

    @Suppress("UNCHECKED_CAST")
    public override operator fun <E : CoroutineContext.Element> get(key: CoroutineContext.Key<E>): E? {
        /**
         * For an AbstractCoroutineContextKey, key.isSubKey on this key decides the match and
         * key.tryCast supplies the result, which may be null.
         */
        if (key is AbstractCoroutineContextKey<*, *>) {
            return if (key.isSubKey(this.key)) key.tryCast(this) as? E else null
        }
        @Suppress("UNCHECKED_CAST")
        return if (Key === key) this as E else null
    }

    public override fun minusKey(key: CoroutineContext.Key<*>): CoroutineContext {
        return if (key is AbstractCoroutineContextKey<*, *>) {
            // Removed only if key.tryCast also yields a value for this element; otherwise this element
            // is kept.
            if (key.isSubKey(this.key) && key.tryCast(this) != null)
                EmptyCoroutineContext else this
        } else {
            if (Key === key) EmptyCoroutineContext else this
        }
    }
}
