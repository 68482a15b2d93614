/*
 * Wraps ApiHelper's call-control requests, and most of them reject empty ids before sending
 * anything. The suspend methods switch to Dispatchers.IO and return the helper's result, or false
 * when a guard fails. sendDtmf blocks the caller's thread and returns nothing. loadCalls returns
 * nothing and delivers its result through the ApiEventSink listener instead.
 */
package app.api

import app.model.Call2
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CallsApiManager(
    private val listener: ApiEventSink,
    private val mApiHelper: ApiHelper,
) {
    /**
     * An empty id returns false without calling ApiHelper; otherwise it confirms when confirm is set,
     * else cancels.
     */
    suspend fun confirmOrCancelAttended(confirm: Boolean, id: String) = withContext(Dispatchers.IO) {
        if (id.isEmpty())
            false
        else if (confirm) mApiHelper.confirmAttendedTransfer(id) else mApiHelper.cancelAttendedTransfer(id)
    }

    /**
     * Not suspend, so the request runs on whatever thread calls it; an empty channel or digit is
     * silently dropped.
     */
    fun sendDtmf(channelId: String, digit: String) {
        if (channelId.isNotEmpty() && digit.isNotEmpty()) {
            mApiHelper.sendDigit(channelId, digit)
        }
    }

    fun loadCalls() {
        // The job is not tied to any caller scope, so onCallsLoaded runs on an IO thread even
        // after the caller is gone.
        GlobalScope.launch(Dispatchers.IO) {
            val response: List<Call2> = mApiHelper.getCalls()
            listener.onCallsLoaded(response)
        }
    }

    /**
     * Both channelId and userId must be non-empty, or false is returned without a request.
     */
    suspend fun putCallOnWait(channelId: String, userId: String) = withContext(Dispatchers.IO) {
        if (channelId.isNotEmpty() && userId.isNotEmpty())
            mApiHelper.putCallWaitOnUser(channelId, userId)
        else false
    }

    /**
     * An empty id yields false with no request, the same as in stopRecording.
     */
    suspend fun startRecording(id: String) = withContext(Dispatchers.IO) {
        if (id.isEmpty())
            false
        else
            mApiHelper.startRecording(id)
    }

    suspend fun stopRecording(id: String) = withContext(Dispatchers.IO) {
        if (id.isEmpty())
            false
        else
            mApiHelper.stopRecording(id)
    }

    /**
     * An empty id short-circuits to false; hold is passed through unchanged.
     */
    suspend fun setHold(hold: Boolean, id: String) = withContext(Dispatchers.IO) {
        if (id.isEmpty())
            false
        else
            mApiHelper.setCallOnHold(hold, id)
    }

    suspend fun transferCall(
        attended: Boolean,
        channelId: String,
        number: String
    ) = withContext(Dispatchers.IO) {
        if (channelId.isNotEmpty() && number.isNotEmpty())
            // The helper gets the negation of attended: attended=true passes false.
            mApiHelper.transferCall(!attended, channelId, number)
        else false
    }
}
