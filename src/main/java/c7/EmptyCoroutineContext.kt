package c7

import java.io.Serializable

/**
 * The empty coroutine context: it holds no element, and adding a context to it gives that context.
 */
public object EmptyCoroutineContext : CoroutineContext, Serializable {
    /**
     * The empty context never finds an element under any key.
     */
    public override fun <E : CoroutineContext.Element> get(key: CoroutineContext.Key<E>): E? = null
    public override fun <R> fold(initial: R, operation: (R, CoroutineContext.Element) -> R): R = initial
    /**
     * Adding to the empty context returns the other context itself, so EmptyCoroutineContext + c
     * is the same instance as c.
     */
    public override fun plus(context: CoroutineContext): CoroutineContext = context
    /**
     * Removing from the empty context returns the same instance, which callers check with ===.
     */
    public override fun minusKey(key: CoroutineContext.Key<*>): CoroutineContext = this
    public override fun hashCode(): Int = 0
    public override fun toString(): String = "EmptyCoroutineContext"
}
