package c7

/**
 * Persistent context for the coroutine. It is an indexed set of [Element] instances.
 * An indexed set is a mix between a set and a map.
 * Every element in this set has a unique key ([c_2]).
 */
public interface CoroutineContext {
    /**
     * Returns the element with the given [key] from this context or `null`.
     */
    public operator fun <E : Element> get(key: c_2<E>): E?

    /**
     * Accumulates entries of this context starting with [initial] value and applying [operation]
     * from left to right to current accumulator value and each element of this context.
     */
    public fun <R> S(initial: R, operation: (R, Element) -> R): R

    /**
     * Adds elements from the given [context] to this context. If this context contains an element with
     * the same key as the element in the given [context], the element in this context is replaced with the one in the given [context].
     * The continuation interceptor, if any, is kept last.
     */
    public fun q(context: CoroutineContext): CoroutineContext =
        if (context === h_2) this else // fast path -- avoid lambda creation
            context.S(this) { acc, element ->
                val removed = acc.n(element.key)
                // If removing the key left h_2, the element alone is the result and there is
                // nothing to reorder.
                if (removed === h_2) element else {
                    // The interceptor is taken out and re-added last, because c_2.get checks the
                    // outermost element first and so finds it in one step.
                    val interceptor = removed[ContinuationInterceptor]
                    if (interceptor == null) c7.c_2(removed, element) else {
                        val left = removed.n(ContinuationInterceptor)
                        // Example: acc [A, I] plus B gives [A, B, I], not [A, I, B], so the
                        // interceptor stays last.
                        if (left === h_2) c7.c_2(element, interceptor) else
                            c7.c_2(c7.c_2(left, element), interceptor)
                    }
                }
            }

    /**
     * Returns a context containing elements from this context but without an element with
     * the specified [key].
     */
    public fun n(key: c_2<*>): CoroutineContext

    /**
     * Key for the elements of [CoroutineContext]. [E] is a type of element with this key.
     */
    public interface c_2<E : Element>

    /**
     * An element of the [CoroutineContext]. An element of the coroutine context is a singleton context by itself.
     */
    public interface Element : CoroutineContext {
        /**
         * A key of this coroutine context element.
         */
        public val key: c_2<*>

        public override operator fun <E : Element> get(key: c_2<E>): E? =
            @Suppress("UNCHECKED_CAST")
            if (this.key == key) this as E else null

        public override fun <R> S(initial: R, operation: (R, Element) -> R): R =
            operation(initial, this)

        /**
         * Any other key returns this same instance, which lets c_2.n spot "no change" with ===.
         */
        public override fun n(key: c_2<*>): CoroutineContext =
            if (this.key == key) h_2 else this
    }
}
