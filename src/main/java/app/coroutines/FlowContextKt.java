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
    /**
     * FunctionCollector instances are returned unchanged; any other collector is wrapped in a
     * SafeCollector bound to the given context.
     */
    public static final FlowCollector safeCollector(final FlowCollector flowCollector, final CoroutineContext coroutineContext) {
        return createSafeCollector(flowCollector, coroutineContext);
    }
    
    /**
     * Invokes the block directly on the current thread with the context's thread-local elements
     * installed. The finally restores them even if the block throws, and before the result is
     * inspected.
     */
    public static final <T, V> Object withContextUndispatched(final CoroutineContext coroutineContext, final V v, final Object o, final Function2<? super V, ? super Continuation<? super T>, ?> function2, final Continuation<? super T> continuation) {
        final Object updateThreadContext = ThreadContextKt.updateThreadContext(coroutineContext, o);
        final Object coroutine_SUSPENDED;
        try {
            final DelegatingContinuation<T> delegatingContinuation = new DelegatingContinuation<>(continuation, coroutineContext);
            // The wrapper gives the block coroutineContext as its context while every resume still
            // goes to the caller's continuation.
            coroutine_SUSPENDED = ((Function2) TypeIntrinsics.beforeCheckcastToFunctionOfArity(function2, 2)).invoke(v, delegatingContinuation);
        }
        finally {
            ThreadContextKt.restoreThreadContext(coroutineContext, updateThreadContext);
        }
        // Only a suspension is reported to the debug probes; an immediate result is returned as
        // is.
        if (coroutine_SUSPENDED == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
            DebugProbesKt.probeCoroutineSuspended(continuation);
        }
        return coroutine_SUSPENDED;
    }
    
    public static /* synthetic */ Object withContextUndispatched$default(final CoroutineContext coroutineContext, final Object o, Object o2, final Function2 function2, final Continuation continuation, int n, final Object o3) {
        // Bit 0x4 set means the third argument was omitted; it then defaults to the context's
        // thread-context elements.
        if ((n & 0x4) != 0x0) {
            o2 = ThreadContextKt.threadContextElements(coroutineContext);
        }
        return withContextUndispatched(coroutineContext, o, o2, function2, continuation);
    }
    
    private static final <T> FlowCollector<T> createSafeCollector(final FlowCollector<? super T> flowCollector, final CoroutineContext coroutineContext) {
        return (flowCollector instanceof FunctionCollector) ? (FlowCollector<T>) flowCollector : new SafeCollector<T>(flowCollector, coroutineContext);
    }
}
