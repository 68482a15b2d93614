/*
 * Pairs a Throwable with a coroutine context and otherwise behaves exactly as that context: fold,
 * get, minusKey and plus all forward to it.
 */
package app.coroutines;

import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function2;

public final class FailedContext implements CoroutineContext
{
    public final Throwable cause;
    private final CoroutineContext context;
    
    public FailedContext(final Throwable cause, final CoroutineContext context) {
        this.cause = cause;
        this.context = context;
    }
    
    @Override
    public <R> R fold(final R initial, final Function2<? super R, ? super Element, ? extends R> operation) {
        return this.context.fold(initial, operation);
    }
    
    @Override
    public <E extends Element> E get(final Key<E> key) {
        return this.context.get(key);
    }
    
    @Override
    public CoroutineContext minusKey(final Key<?> key) {
        return this.context.minusKey(key);
    }
    
    @Override
    public CoroutineContext plus(final CoroutineContext coroutineContext) {
        // Returns the wrapped context's result, not a FailedContext, so the cause is not carried
        // into the combined context. minusKey behaves the same way.
        return this.context.plus(coroutineContext);
    }
}
