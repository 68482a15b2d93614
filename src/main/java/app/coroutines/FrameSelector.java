/*
 * Abstract contract that pairs a test on a value, accepts, with a lookup of continuations for that
 * value, framesFor.
 */
package app.coroutines;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public abstract class FrameSelector<F>
{
    public abstract Continuation<Unit>[] framesFor(final F value);
    
    public abstract boolean accepts(final F value);
}
