/*
 * Helpers for running flow code. safeCollector wraps a collector unless it is a FunctionCollector.
 * withContextUndispatched runs a suspending block on the current thread under another context,
 * then restores the thread's context.
 */
package app.coroutines;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.DebugProbesKt;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.TypeIntrinsics;
import kotlinx.coroutines.flow.FlowCollector;
import kotlinx.coroutines.flow.internal.SafeCollector;
import kotlinx.coroutines.internal.ThreadContextKt;

public final class FlowContextKt
{
    public static final FlowCollector safeCollector(final FlowCollector flowCollector, final CoroutineContext coroutineContext) {
        return createSafeCollector(flowCollector, coroutineContext);
    }
    
    public static final <T, V> Object withContextUndispatched(final CoroutineContext coroutineContext, final V value, final Object countOrElement, final Function2<? super V, ? super Continuation<? super T>, ?> block, final Continuation<? super T> continuation) {
        // Installs the target context's thread-local elements. oldValue is what
        // restoreThreadContext needs to undo that.
        final Object oldValue = ThreadContextKt.updateThreadContext(coroutineContext, countOrElement);
        final Object result;
        try {
            // The block receives a continuation that reports the target context but resumes the
            // caller's continuation.
            final DelegatingContinuation<T> delegatingContinuation = new DelegatingContinuation<>(continuation, coroutineContext);
            result = ((Function2) TypeIntrinsics.beforeCheckcastToFunctionOfArity(block, 2)).invoke(value, delegatingContinuation);
        }
        finally {
            // Runs in finally, so the thread context is restored even when the block throws or
            // suspends.
            ThreadContextKt.restoreThreadContext(coroutineContext, oldValue);
        }
        // A suspended result is reported to the debug probes against the caller's continuation and
        // then returned as is.
        if (result == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
            DebugProbesKt.probeCoroutineSuspended(continuation);
        }
        return result;
    }
    
    public static /* synthetic */ Object withContextUndispatched$default(final CoroutineContext coroutineContext, final Object o, Object o2, final Function2 function2, final Continuation continuation, int n, final Object o3) {
        // Bit 0x4 of n marks the third argument as omitted, and it is then computed from the
        // context. For example, n = 4 ignores o2, while n = 0 keeps it.
        if ((n & 0x4) != 0x0) {
            o2 = ThreadContextKt.threadContextElements(coroutineContext);
        }
        return withContextUndispatched(coroutineContext, o, o2, function2, continuation);
    }
    
    private static final <T> FlowCollector<T> createSafeCollector(final FlowCollector<? super T> flowCollector, final CoroutineContext coroutineContext) {
        // A FunctionCollector is returned unwrapped; any other collector is wrapped in
        // SafeCollector with the given context.
        return (flowCollector instanceof FunctionCollector) ? (FlowCollector<T>) flowCollector : new SafeCollector<T>(flowCollector, coroutineContext);
    }
}
