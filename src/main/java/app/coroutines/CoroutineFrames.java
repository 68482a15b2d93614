/*
 * One shared zero-length Continuation array; since it has no elements, it can be handed to any
 * caller without copying.
 */
package app.coroutines;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public final class CoroutineFrames
{
    public static final Continuation<Unit>[] empty = new Continuation[0];
}
