/*
 * Channel flow operator that passes its upstream flow's values to the collector unchanged. create
 * builds a copy over the same upstream with a new context, capacity and overflow strategy.
 * flowCollect collects the upstream straight into the given collector and passes up a suspension.
 */
package app.coroutines;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlinx.coroutines.channels.BufferOverflow;
import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.FlowCollector;
import kotlinx.coroutines.flow.internal.ChannelFlow;
import kotlinx.coroutines.flow.internal.ChannelFlowOperator;

public final class TransformFlow<T> extends ChannelFlowOperator<T, T>
{
    public TransformFlow(final Flow<? extends T> flow, final CoroutineContext coroutineContext, final int n, final BufferOverflow bufferOverflow) {
        super(flow, coroutineContext, n, bufferOverflow);
    }
    
    public TransformFlow(final Flow flow, final CoroutineContext coroutineContext, final int n, final BufferOverflow bufferOverflow, final int n2, final DefaultConstructorMarker defaultConstructorMarker) {
        // Bits 0x2, 0x4 and 0x8 of n2 mark context, capacity and overflow as omitted, giving the
        // empty context, -3 and SUSPEND. For example, n2 = 0xC keeps the context but uses -3 and
        // SUSPEND.
        this(flow, (n2 & 0x2) != 0x0 ? EmptyCoroutineContext.INSTANCE : coroutineContext, (n2 & 0x4) != 0x0 ? -3 : n, (n2 & 0x8) != 0x0 ? BufferOverflow.SUSPEND : bufferOverflow);
    }
    
    @Override
    protected ChannelFlow<T> create(final CoroutineContext coroutineContext, final int n, final BufferOverflow bufferOverflow) {
        // The new instance shares this.flow, so only the channel settings change.
        return new TransformFlow<T>(this.flow, coroutineContext, n, bufferOverflow);
    }
    
    @Override
    protected Object flowCollect(final FlowCollector<? super T> flowCollector, final Continuation<? super Unit> continuation) {
        final Object collect = super.flow.collect(flowCollector, continuation);
        // A suspended collect is returned as is so the caller suspends; otherwise collection
        // finished and Unit is returned.
        if (collect == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
            return collect;
        }
        return Unit.INSTANCE;
    }
}
