/*
 * Wraps a continuation so that it resumes the original while reporting a different context. It
 * names the original as its caller frame, which keeps the coroutine stack-frame chain intact.
 */
package app.coroutines;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.jvm.internal.CoroutineStackFrame;

final class DelegatingContinuation<T> implements Continuation<T>, CoroutineStackFrame
{
    private final Continuation<T> delegate;
    private final CoroutineContext context;
    
    public DelegatingContinuation(final Continuation<? super T> continuation, final CoroutineContext context) {
        this.delegate = (Continuation<T>)continuation;
        this.context = context;
    }
    
    @Override
    public CoroutineStackFrame getCallerFrame() {
        CoroutineStackFrame coroutineStackFrame;
        // When the wrapped continuation is not itself a stack frame, the chain ends here with
        // null.
        if (delegate instanceof CoroutineStackFrame) {
            coroutineStackFrame = (CoroutineStackFrame)delegate;
        }
        else {
            coroutineStackFrame = null;
        }
        return coroutineStackFrame;
    }
    
    @Override
    public StackTraceElement getStackTraceElement() {
        // Adds no entry of its own to coroutine stack traces.
        return null;
    }
    
    @Override
    public CoroutineContext getContext() {
        return this.context;
    }
    
    @Override
    public void resumeWith(final Object o) {
        // The result, success or failure, goes unchanged to the wrapped continuation; only
        // getContext differs from it.
        this.delegate.resumeWith(o);
    }
}
