/*
 * Wraps one WeblinkApiClient in a process-wide singleton and turns its REST calls into typed lists
 * or booleans for calls, contacts, queues, users, call control and the active profile. A response
 * body of "ERROR" is the failure marker that every method checks, sometimes together with a 200
 * status. Write actions first call ensureAuthenticated and do nothing if it fails; the list
 * fetches call get directly. Profile and log-upload failures can be appended to one text log kept
 * in SharedPreferences, and postStoredErrorLogs uploads that log and clears it.
 */
package app.api

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import app.model.Call2
import app.model.Contact
import app.model.Queue
import app.model.User
import app.network.currentDateTime
import org.json.JSONArray
import org.json.JSONObject

/**
 * Private so that instances come only from Factory.getOrCreate; mPrefs is shared with the HTTP
 * client and holds the error log.
 */
class ApiHelper private constructor(context: Context, host: String, private val mPrefs : SharedPreferences) {
    private val tag = ApiHelper::class.java.simpleName
    private val httpClient = WeblinkApiClient(context, host, mPrefs)

    companion object Factory {
        @SuppressLint("StaticFieldLeak")
        private var instance: ApiHelper? = null

        // Only the first call's arguments are used; later calls return that same instance and
        // ignore context, baseUrl and preferences.
        fun getOrCreate(context: Context, baseUrl: String, preferences: SharedPreferences): ApiHelper {
            if (instance == null) {
                instance = ApiHelper(context, baseUrl, preferences)
            }
            return instance as ApiHelper
        }
    }

    // Sets the user's active profile; with debug logging on, failures are appended to the stored error log
    private fun postUserActiveProfile(profileId: String, mode: String){
        // Read before the request so the same flag governs both failure branches below.
        val debugLogging = mPrefs.getBoolean("flutter.geofence_debug_logging", false)
        if (httpClient.ensureAuthenticated()) {
            val response = this.httpClient.post(WeblinkApiClient.paths.profilePath(profileId, mode), null)
            // A 200 status code counts as success
            if (response.statusCode != null && response.statusCode == 200) {
                return
            }
            // With debug logging off, a failed profile change leaves no trace.
            if (!debugLogging) return
            if (response.body != "ERROR" && response.statusCode != null && response.statusCode == 200) {
                return
            }
            // The default is an empty string, so the first entry starts with a space; each later
            // failure is appended to the end of the whole log.
            val existing = mPrefs.getString("flutter.geofence_android_error_log", "")
            val newEntry =
                "$existing [${currentDateTime()}] [Geofence debug] setUserActiveProfile error - profileId: $profileId, type: $mode, statusCode: ${response.statusCode ?: "null"}."
            // apply() writes asynchronously, so the new log may not be on disk yet when this
            // method returns.
            mPrefs.edit().putString("flutter.geofence_android_error_log", newEntry).apply()
        } else {
            if (!debugLogging) return
            val existing = mPrefs.getString("flutter.geofence_android_error_log", "")
            val newEntry =
                "$existing [${currentDateTime()}] [Geofence debug] setUserActiveProfile error - validationOauthToken failed."
            mPrefs.edit().putString("flutter.geofence_android_error_log", newEntry).apply()
        }
    }

    fun resetUserActiveProfile() {
        // Uses the same "override" mode as setUserActiveProfile, with profile id "0".
        postUserActiveProfile("0", "override")
    }

    /**
     * The response is discarded, so callers cannot tell whether the digit was accepted.
     */
    fun sendDigit(channelId: String, digit: String) {
        if (httpClient.ensureAuthenticated()) {
            this.httpClient.post(
                WeblinkApiClient.paths.dtmfPath(channelId),
                mutableListOf(NameValuePair("digit", digit))
            )
        }
    }

    fun getCalls(): List<Call2> {
        val calls = ArrayList<Call2>()
        try {
            // No ensureAuthenticated check precedes this request, unlike the write methods.
            val response = this.httpClient.get("/user/calls", null)
            if (response.body != "ERROR") {
                val data = JSONObject(response.body)
                // "calls" is a JSON object keyed by call id, and each key is passed to Call2
                // together with its value, in the order keys() yields them.
                val items = data.getJSONObject("calls")
                val keys = items.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    val item = items.getJSONObject(key)
                    calls.add(Call2(key, item))
                }
            }
        } catch (e: Exception) {
            // Any parse error ends the loop, and the calls added so far are still returned.
            e.printStackTrace()
            Log.e(tag, Unit.toString())
        }
        return calls
    }

    fun getContacts(): List<Contact> {
        val contacts = ArrayList<Contact>()
        val response = this.httpClient.get("/user/contacts?limit=9999", null)
        if (response.body != "ERROR") {
            try {
                // Expects an object wrapping a "contacts" array; if an item fails, the contacts
                // parsed before it are still sorted and returned.
                val data = JSONObject(response.body)
                val items = data.getJSONArray("contacts")
                val numItems = items.length()
                for (i in 0 until numItems) {
                    val item = items.getJSONObject(i)
                    contacts.add(Contact(item))
                }
            } catch (e: Exception) {
                e.printStackTrace()
                Log.e(tag, Unit.toString())
            }
        }
        // Returns a new list ordered by ContactComparator, that is, by name.
        return contacts.sortedWith(ContactComparator())
    }

    fun getQueues(): List<Queue> {
        val queues = ArrayList<Queue>()
        val response = this.httpClient.get("/user/queues", null)
        if (response.body != "ERROR") {
            try {
                // Unlike the contacts response, this body is a bare JSON array.
                val items = JSONArray(response.body)
                val numItems = items.length()
                for (i in 0 until numItems) {
                    val item = items.getJSONObject(i)
                    queues.add(Queue(item))
                }
                if (queues.isNotEmpty() && queues.size > 1) {
                    // Sorted in place by queue name, ignoring letter case.
                    queues.sortWith(QueueComparator())
                }
            } catch (e: Exception) {
                e.printStackTrace()
                Log.e(tag, "getQueues ERROR " + Unit)
            }
        }
        return queues
    }

    fun getUsers(): List<User> {
        val users = ArrayList<User>()
        try {
            val response = this.httpClient.get("/company/users", null)
            if (response.body != "ERROR") {
                val items = JSONArray(response.body)
                val numItems = items.length()
                for (i in 0 until numItems) {
                    val item = items.getJSONObject(i)
                    // isNull is true both for a missing "id" and for an explicit JSON null, so
                    // either way the entry is skipped.
                    if (!item.isNull("id")) {
                        users.add(User(item))
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e(tag, Unit.toString())
        }

        // Sorted by display name, then by username when display names are equal, both compared
        // without regard to case.
        return users.sortedWith(UserTieBreakComparator(UserComparator()))
    }

    fun postStoredErrorLogs(): Boolean {
        val errorLogs = mPrefs.getString("flutter.geofence_android_error_log", "")
        // A missing key also yields "", so there is nothing to upload and false is returned
        // without any request.
        if(errorLogs == ""){
            return false
        }
        if(httpClient.ensureAuthenticated()){
            val response = this.httpClient.post(
                "/user/log",
                mutableListOf(NameValuePair("text", errorLogs)),
            )
            // On a 200 the stored log is removed; otherwise a new failure entry is appended and
            // the whole log is kept for a later attempt.
            if (response.statusCode != null && response.statusCode == 200) {
                mPrefs.edit().remove("flutter.geofence_android_error_log").apply()
            } else {
                val newLogs = "$errorLogs [${currentDateTime()}] [Geofence debug] postStoredErrorLogs error - statusCode: ${response.statusCode ?: "null"}."
                mPrefs.edit().putString("flutter.geofence_android_error_log", newLogs).apply()
            }
            // The key is removed on any 200, but true also requires a body other than "ERROR".
            return response.body != "ERROR" && response.statusCode != null && response.statusCode == 200
        }else{
            // This entry has no "[Geofence debug]" tag and is written whatever the debug flag is.
            val newLogs = "$errorLogs [${currentDateTime()}] postStoredErrorLogs error - validationOauthToken failed."
            mPrefs.edit().putString("flutter.geofence_android_error_log", newLogs).apply()
        }
        return false
    }

    fun putCallWaitOnUser(channelId: String, userId: String): Boolean {
        if(httpClient.ensureAuthenticated()){
            return try {
                val response = this.httpClient.post(
                    WeblinkApiClient.paths.waitOnPath(channelId, userId),
                    null,
                )
                Log.e(tag, "putCallWaitOnUser response $response")
                // Only the body is checked; the status code is not.
                response.body != "ERROR"
            } catch (e: Exception) {
                e.printStackTrace()
                Log.e(tag, "putCallWaitOnUser ERROR " + Unit)
                false
            }
        }
        return false
    }

    fun setUserActiveProfile(profileId: String) {
        postUserActiveProfile(profileId, "override")
    }

    /**
     * Recording starts by channel id, but stopRecording takes a recording id.
     */
    fun startRecording(channelId: String) : Boolean {
        if(httpClient.ensureAuthenticated()){
            return try {
                val response = this.httpClient.post(WeblinkApiClient.paths.recordPath(channelId), null)
                response.body != "ERROR"
            } catch (e: Exception) {
                e.printStackTrace()
                Log.e(tag, "startRecording ERROR " + Unit)
                false
            }
        }
        return false
    }

    fun stopRecording(recordingId: String) : Boolean{
        if(httpClient.ensureAuthenticated()){
            return try {
                val response = this.httpClient.post(WeblinkApiClient.paths.stopRecordingPath(recordingId), null)
                response.body != "ERROR"
            } catch (e: Exception) {
                e.printStackTrace()
                Log.e(tag, "startRecording ERROR " + Unit)
                false
            }
        }
        return false
    }

    /**
     * Returns false if authentication fails, if an exception is thrown or if the body is "ERROR".
     */
    fun setCallOnHold(hold: Boolean, channelId: String): Boolean {
        if(httpClient.ensureAuthenticated()){
            try {
                if (this.httpClient.ensureAuthenticated()) {

                    val httpResponse: ApiResponse
                    // POST holds and DELETE resumes, both on the same path.
                    if (hold) {
                        httpResponse = this.httpClient.post(WeblinkApiClient.paths.holdPath(channelId), null)
                    } else {
                        httpResponse = this.httpClient.delete(WeblinkApiClient.paths.holdPath(channelId), null)
                    }
                    return httpResponse.body != "ERROR"
                }
            } catch (e: Exception) {
                e.printStackTrace()
                Log.e(tag, Unit.toString())
            }
        }
        return false
    }

    /**
     * A blind transfer finishes in one request; otherwise it only starts an attended transfer,
     * which confirmAttendedTransfer completes or cancelAttendedTransfer abandons, both with the
     * same channelId.
     */
    fun transferCall(blindTransfer: Boolean, channelId: String, number: String): Boolean {
        if (httpClient.ensureAuthenticated()) {
            try {
                val parameters = mutableListOf(
                    NameValuePair("exten", number)
                )
                val path = if (blindTransfer) {
                    WeblinkApiClient.paths.transferPath(channelId)
                } else {
                    WeblinkApiClient.paths.atxferStartPath(channelId)
                }
                // The target number is sent as the "exten" parameter on either path.
                val response = httpClient.post(path, parameters)
                Log.e(tag, "transferCall response $response")
                return response.body != "ERROR"
            } catch (e: Exception) {
                e.printStackTrace()
                Log.e(tag, "transferCall ERROR " + Unit)
            }
        }
        return false
    }

    fun cancelAttendedTransfer(channelId: String): Boolean {
        if (httpClient.ensureAuthenticated()) {
            try {
               // Cancels with a DELETE on the attended-transfer path; confirming uses a POST on a
               // separate path.
               val response = httpClient.delete(WeblinkApiClient.paths.atxferPath(channelId), null)
                Log.e(tag, "transferCallAttendedCancel response $response")
                return response.body != "ERROR"
            } catch (e: Exception) {
                e.printStackTrace()
                Log.e(tag, "transferCallAttendedCancel ERROR " + Unit)
            }
        }
        return false
    }

    fun confirmAttendedTransfer(channelId: String): Boolean {
        if (httpClient.ensureAuthenticated()) {
            try {
                val response = httpClient.post(WeblinkApiClient.paths.atxferTransferPath(channelId), null)
                Log.e(tag, "transferCallAttendedConfirm response $response")
                return response.body != "ERROR"
            } catch (e: Exception) {
                e.printStackTrace()
                Log.e(tag, "transferCallAttendedConfirm ERROR " + Unit)
            }
        }
        return false
    }

    fun isLoggedIn(): Boolean {
        // Runs the same check that each write method runs before its request.
        return httpClient.ensureAuthenticated()
    }

}
