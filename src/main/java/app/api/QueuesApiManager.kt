package app.api

import app.model.Queue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class QueuesApiManager(
    private val listener: ApiEventSink,
    private val mApiHelper: ApiHelper,
){

    private val TAG: String = QueuesApiManager::class.java.simpleName

    /**
     * Launched on GlobalScope, so onQueuesLoaded fires on an IO thread even after the caller is gone.
     */
    fun loadQueues() {
        GlobalScope.launch(Dispatchers.IO) {
            val queues: List<Queue> = mApiHelper.getQueues()
            listener.onQueuesLoaded(queues)
        }
    }
}
