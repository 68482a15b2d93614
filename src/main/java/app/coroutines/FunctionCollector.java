/*
 * Collector that forwards each emitted value into a SendChannel, suspending whenever the channel's
 * send suspends.
 */
package app.coroutines;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlinx.coroutines.channels.SendChannel;
import kotlinx.coroutines.flow.FlowCollector;

public final class FunctionCollector<T> implements FlowCollector<T>
{
    private final SendChannel<T> channel;
    
    public FunctionCollector(final SendChannel<? super T> channel) {
        this.channel = (SendChannel<T>)channel;
    }
    
    @Override
    public Object emit(final T t, final Continuation<? super Unit> continuation) {
        final Object result = channel.send(t, continuation);
        // A suspended send is passed up so the caller suspends too. Any other result means send
        // completed, and Unit is returned.
        if (result == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
            return result;
        }
        return Unit.INSTANCE;
    }
}
