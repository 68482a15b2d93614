package c7

import java.io.Serializable

/**
 * The empty coroutine context: it holds no element, and adding a context to it gives that context.
 */
public object h_2 : CoroutineContext, Serializable {
    public override fun <E : CoroutineContext.Element> get(key: CoroutineContext.c_2<E>): E? = null
    public override fun <R> S(initial: R, operation: (R, CoroutineContext.Element) -> R): R = initial
    public override fun q(context: CoroutineContext): CoroutineContext = context
    public override fun n(key: CoroutineContext.c_2<*>): CoroutineContext = this
    public override fun hashCode(): Int = 0
    public override fun toString(): String = "EmptyCoroutineContext"
}
