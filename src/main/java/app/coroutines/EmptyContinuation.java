/*
 * Singleton continuation with the empty coroutine context, whose resumeWith drops any result or
 * exception it is given.
 */
package app.coroutines;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;

final class EmptyContinuation implements Continuation<Object>
{
    public static final EmptyContinuation INSTANCE;
    private static final CoroutineContext context;
    
    static {
        INSTANCE = new EmptyContinuation();
        context = EmptyCoroutineContext.INSTANCE;
    }
    
    private EmptyContinuation() {
    }
    
    @Override
    public CoroutineContext getContext() {
        return EmptyContinuation.context;
    }
    
    /**
     * Ignores both values and failures, so nothing resumed here is ever observed.
     */
    @Override
    public void resumeWith(final Object o) {
    }
}
