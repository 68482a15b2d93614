package app.coroutines;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlinx.coroutines.channels.SendChannel;
import kotlinx.coroutines.flow.FlowCollector;

/**
 * Forwards each emitted value to a send channel. send may suspend, and that marker is passed up;
 * otherwise emit completes with Unit.
 */
public final class FunctionCollector<T> implements FlowCollector<T>
{
    private final SendChannel<T> function;
    
    public FunctionCollector(final SendChannel<? super T> function) {
        this.function = (SendChannel<T>)function;
    }
    
    @Override
    public Object emit(final T t, final Continuation<? super Unit> continuation) {
        final Object invoke = function.send(t, continuation);
        if (invoke == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
            return invoke;
        }
        return Unit.INSTANCE;
    }
}
