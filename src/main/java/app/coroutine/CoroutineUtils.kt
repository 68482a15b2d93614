/*
 * Creates a coroutine from a suspending lambda with receiver without starting or intercepting it,
 * and intercepts an existing continuation. Lambdas that already extend BaseContinuationImpl build
 * their own continuation through create. Any other suspend function is wrapped in a small state
 * machine that calls the function on the first resume and passes its result through on the second.
 * The file-level suppressions let this code reach the standard library's internal continuation
 * classes.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "CANNOT_OVERRIDE_INVISIBLE_MEMBER")

package app.coroutine

import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.jvm.internal.BaseContinuationImpl
import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlin.coroutines.jvm.internal.RestrictedContinuationImpl
import kotlin.coroutines.jvm.internal.probeCoroutineCreated
// ContinuationImpl's own intercepted() is invisible here, so a plain call would resolve to the
// extension below and recurse
import kotlin.coroutines.intrinsics.intercepted as interceptedImpl

internal fun <R, T> (suspend R.() -> T).createCoroutineUnintercepted(
    receiver: R,
    completion: Continuation<T>
): Continuation<Unit> {
    // probeCoroutineCreated is the debug-probe hook; without debug probes installed it returns the
    // completion unchanged.
    val probeCompletion = probeCoroutineCreated(completion)

    // A BaseContinuationImpl instance makes a new continuation bound to this receiver and
    // completion, so the lambda object itself is never resumed and can be started again.
    return if (this is BaseContinuationImpl) {
        create(receiver, probeCompletion)
    } else {
        // Any other implementation is called directly as a function of the receiver and a
        // continuation, which is how a suspend function with receiver is invoked.
        createCoroutineFromSuspendFunction(probeCompletion) {
            (this as Function2<R, Continuation<T>, Any?>).invoke(receiver, it)
        }
    }
}

private inline fun <T> createCoroutineFromSuspendFunction(
    completion: Continuation<T>,
    crossinline block: (Continuation<T>) -> Any?
): Continuation<Unit> {
    val context = completion.context

    // An empty context gets RestrictedContinuationImpl, which carries no context or interceptor;
    // any other context goes to ContinuationImpl, which keeps it so intercepted() can find an
    // interceptor.
    return if (context === EmptyCoroutineContext) {
        object : RestrictedContinuationImpl(completion as Continuation<Any?>) {
            /**
             * The label runs 0 to 1 to 2: the first resume starts the block, a second delivers the
             * block's result after a suspension, and a third is an error.
             */
            private var label = 0

            override fun invokeSuspend(result: Result<Any?>): Any? {
                return when (label) {
                    0 -> {
                        label = 1
                        // A start resumes with Unit, but a failed Result is rethrown here before
                        // the block runs.
                        result.getOrThrow() // Rethrow error
                        // If the block returns COROUTINE_SUSPENDED, the callee later resumes this
                        // object with its value, which lands in label 1; any other return
                        // completes the completion at once.
                        block(this as Continuation<T>)
                    }
                    1 -> {
                        label = 2
                        result.getOrThrow()
                    }
                    else -> error("This coroutine had already completed")
                }
            }
        }
    } else {
        object : ContinuationImpl(completion as Continuation<Any?>, context) {
            private var label = 0

            override fun invokeSuspend(result: Result<Any?>): Any? {
                return when (label) {
                    0 -> {
                        label = 1
                        result.getOrThrow() // Rethrow error
                        block(this as Continuation<T>)
                    }
                    1 -> {
                        label = 2
                        result.getOrThrow()
                    }
                    else -> error("This coroutine had already completed")
                }
            }
        }
    }
}

/**
 * Continuations that are not ContinuationImpl have no interceptor cache and are returned
 * unchanged.
 */
internal fun <T> Continuation<T>.intercepted(): Continuation<T> =
    (this as? ContinuationImpl)?.interceptedImpl() ?: this
