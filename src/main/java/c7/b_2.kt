package c7

/**
 * A polymorphic key: it stands for elements that are a subtype of its base key's element type.
 * [a] tells whether a key is this key or the topmost base key; [b] casts an element to [E] safely.
 */
public abstract class b_2<B : CoroutineContext.Element, E : B>(
    baseKey: CoroutineContext.c_2<B>,
    private val safeCast: (element: CoroutineContext.Element) -> E?
) : CoroutineContext.c_2<E> {
    private val topmostKey: CoroutineContext.c_2<*> =
        if (baseKey is b_2<*, *>) baseKey.topmostKey else baseKey

    public fun b(element: CoroutineContext.Element): E? = safeCast(element)

    public fun a(key: CoroutineContext.c_2<*>): Boolean = key === this || topmostKey === key
}
