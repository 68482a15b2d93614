/*
 * Declares fuse, which returns a flow for a given context, capacity and overflow strategy. A
 * static helper fills in defaults for omitted arguments.
 */
package app.coroutines;

import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.channels.BufferOverflow;
import kotlinx.coroutines.flow.Flow;

/**
 * A flow that can be fused with a context, a capacity and a buffer overflow strategy.
 */
public interface Fusable<T> extends Flow<T>
{
    Flow<T> fuse(CoroutineContext context, int capacity, BufferOverflow onBufferOverflow);
    
    final class DefaultImpls
    {
        /**
         * n2 is a bit mask of omitted arguments: bit 1 gives the empty context, bit 2 a capacity
         * of -3, and bit 4 the SUSPEND strategy. For example, n2 = 6 keeps the given context and
         * uses -3 and SUSPEND. A non-null o throws UnsupportedOperationException before any
         * default is applied.
         */
        public static Flow fuse(final Fusable fusable, CoroutineContext coroutineContext, int n, BufferOverflow bufferOverflow, final int n2, final Object o) {
            if (o != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: fuse");
            }
            if ((n2 & 0x1) != 0x0) {
                coroutineContext = EmptyCoroutineContext.INSTANCE;
            }
            if ((n2 & 0x2) != 0x0) {
                n = -3;
            }
            if ((n2 & 0x4) != 0x0) {
                bufferOverflow = BufferOverflow.SUSPEND;
            }
            return fusable.fuse(coroutineContext, n, bufferOverflow);
        }
    }
}
