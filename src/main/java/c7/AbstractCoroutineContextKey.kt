package c7

/**
 * A polymorphic key: it stands for elements that are a subtype of its base key's element type.
 * [isSubKey] tells whether a key is this key or the topmost base key; [tryCast] casts an element
 * to [E] safely.
 */
public abstract class AbstractCoroutineContextKey<B : CoroutineContext.Element, E : B>(
    baseKey: CoroutineContext.Key<B>,
    private val safeCast: (element: CoroutineContext.Element) -> E?
) : CoroutineContext.Key<E> {
    /**
     * The key is resolved once at construction. A key built on another polymorphic key points
     * straight at the root of that chain.
     */
    private val topmostKey: CoroutineContext.Key<*> =
        if (baseKey is AbstractCoroutineContextKey<*, *>) baseKey.topmostKey else baseKey

    public fun tryCast(element: CoroutineContext.Element): E? = safeCast(element)

    /**
     * Lookups by either this key or the root base key match elements of type E.
     */
    public fun isSubKey(key: CoroutineContext.Key<*>): Boolean = key === this || topmostKey === key
}
