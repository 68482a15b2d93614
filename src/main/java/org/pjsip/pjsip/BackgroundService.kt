package org.pjsip.pjsip

import android.app.Service
import android.os.Handler
import android.os.HandlerThread

/** A service that runs its work in order on one background thread of its own. */
abstract class BackgroundService : Service() {

    /**
     * Each service instance starts its own thread as the object is constructed.
     */
    private val thread = HandlerThread(javaClass.simpleName).apply { start() }
    private val handler = Handler(thread.looper)

    fun execute(task: () -> Unit) {
        // Tasks run one at a time, in the order they are posted.
        handler.post(task)
    }

    fun executeDelayed(task: () -> Unit, delayMs: Long) {
        // If the service is destroyed before the delay has passed, a delayed task is dropped by
        // quitSafely.
        handler.postDelayed(task, delayMs)
    }

    override fun onDestroy() {
        // Work already queued (the library's shutdown) still runs before the thread ends.
        thread.quitSafely()
        super.onDestroy()
    }
}
