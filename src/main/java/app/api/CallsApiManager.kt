package app.api

import app.model.Call2
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Thin wrapper over ApiHelper; suspend calls switch to Dispatchers.IO so callers may invoke them
 * from the main thread.
 */
class CallsApiManager(
    private val listener: ApiEventSink,
    private val mApiHelper: ApiHelper,
) {
    /**
     * An empty id returns false without calling ApiHelper; otherwise attended confirms, else cancels.
     */
    suspend fun attendedTransfer(attended: Boolean, id: String) = withContext(Dispatchers.IO) {
        if (id.isEmpty())
            false
        else if (attended) mApiHelper.confirmAttendedTransfer(id) else mApiHelper.cancelAttendedTransfer(id)
    }

    fun sendDtmf(channelId: String, digit: String) {
        if (channelId.isNotEmpty() && digit.isNotEmpty()) {
            mApiHelper.sendDigit(channelId, digit)
        }
    }

    /**
     * Fire-and-forget on GlobalScope: not cancelled with any caller, and the result reaches
     * listener on an IO thread.
     */
    fun getCalls() {
        GlobalScope.launch(Dispatchers.IO) {
            val response: List<Call2> = mApiHelper.getCalls()
            listener.onCalls(response)
        }
    }

    /**
     * Both token and id must be non-empty, or false is returned without a request.
     */
    suspend fun putCallOnWait(token: String, id: String) = withContext(Dispatchers.IO) {
        if (token.isNotEmpty() && id.isNotEmpty())
            mApiHelper.putCallWaitOnUser(token, id)
        else false
    }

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
     * An empty id short-circuits to false; dark is passed through unchanged.
     */
    suspend fun toggleHold(dark: Boolean, id: String) = withContext(Dispatchers.IO) {
        if (id.isEmpty())
            false
        else
            mApiHelper.setCallMuted(dark, id)
    }

    suspend fun transferCallDirect(
        dark: Boolean,
        token: String,
        id: String
    ) = withContext(Dispatchers.IO) {
        if (token.isNotEmpty() && id.isNotEmpty())
            mApiHelper.transferCall(!dark, token, id)
        else false
    }
}
