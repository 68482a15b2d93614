/*
 * Runs the PBX client classes against a PbxServer started fresh for each test, which records every
 * request as a line starting with method and path and holds the calls, users, contacts, queues,
 * profiles and logs the tests seed and inspect. Each test seeds the server and the preferences,
 * gets a new ApiHelper from apiHelper(), drives a client class and checks both return values and
 * server state. The preferences file and the ApiHelper and RealtimeEventClient singletons outlive
 * a test, so setUp and apiHelper reset them before use.
 */
package app.api

import android.content.Context
import android.content.SharedPreferences
import app.model.Call2
import app.model.Contact
import app.model.Queue
import app.model.User
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import pbx.PbxServer

/** The PBX client against the PBX stand-in (HTTPS and websocket on api.service.example / events.example). */
@RunWith(RobolectricTestRunner::class)
class PbxApiTest {
    private lateinit var pbx: PbxServer
    private lateinit var prefs: SharedPreferences
    private val context: Context get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        pbx = PbxServer.start()
        pbx.refreshToken = "refresh-1"
        pbx.validTokens.add("token-0")
        // The same preferences object is handed to ApiHelper, so the test can seed the stored
        // tokens and read back what the client saves.
        prefs = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        // Clears the shared event client so one left from an earlier test is not reused.
        RealtimeEventClient.setInstance(null)
    }

    @After
    fun tearDown() {
        RealtimeEventClient.getInstance()?.disconnect()
        pbx.close()
    }

    /** A new process's ApiHelper over the stored token, refresh token and expiry. */
    private fun apiHelper(minutesLeft: Long = 60, refreshToken: String = "refresh-1"): ApiHelper {
        // Clears ApiHelper's cached instance by reflection; without it getOrCreate would return
        // the helper built earlier instead of one built from the values written below.
        ApiHelper::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        // The expiry is now plus minutesLeft minutes in milliseconds, so minutesLeft = -1 stores a
        // token that expired a minute ago.
        prefs.edit().putString("flutter.auth_token_key", "token-0").putString("flutter.refresh_token_key", refreshToken)
            .putLong("flutter.oauth_token_expires_at", System.currentTimeMillis() + minutesLeft * 60_000).commit()
        return ApiHelper.getOrCreate(context, "api.service.example", prefs)
    }

    private fun refreshes() = pbx.requests.count { it.startsWith("POST /oauth2/refresh-token ") }

    @Test
    fun tokenIsKeptWhileFreshFor15MinutesElseRefreshedAndSaved() {
        pbx.calls.put("c1", JSONObject())
        assertTrue(apiHelper(minutesLeft = 20).startRecording("c1"))
        assertEquals(0, refreshes())

        pbx.validTokens.remove("token-0") // only the new token is let through
        // This call succeeds only if it went out with the refreshed token.
        assertTrue(apiHelper(minutesLeft = 10).stopRecording("rec-c1"))
        assertEquals(1, refreshes())
        assertEquals("token-1", prefs.getString("flutter.auth_token_key", ""))
        val expiresIn = prefs.getLong("flutter.oauth_token_expires_at", 0) - System.currentTimeMillis()
        // The new expiry is about one hour from the save; the 10-second slack covers the time
        // between saving and this check.
        assertTrue(expiresIn in 3_590_000..3_600_000)
        assertFalse(pbx.calls.getJSONObject("c1").getBoolean("recording"))
    }

    @Test
    fun refusedRefreshReturnsFalseAndSendsNothing() {
        pbx.calls.put("c1", JSONObject())
        assertFalse(apiHelper(minutesLeft = -1, refreshToken = "stolen").setCallOnHold(true, "c1"))
        // substringBefore(" {") drops the body, so the list shows that the refresh was the only
        // request made.
        assertEquals(listOf("POST /oauth2/refresh-token"), pbx.requests.map { it.substringBefore(" {") })
        assertFalse(pbx.calls.getJSONObject("c1").has("on_hold"))
    }

    @Test
    fun managersHandSortedListsToTheirSink() {
        // Worked order: Al has no id and is dropped, and the string entry stops reading, so Aa is
        // never seen. al (2) comes first, and Bo and bo tie ignoring case and fall back to user
        // names a1 and b2, giving 1 then 3.
        pbx.users.put(JSONObject("""{"id":"3","display_name":"bo","username":"b2"}""")).put(JSONObject("""{"display_name":"Al"}"""))
            .put(JSONObject("""{"id":"1","display_name":"Bo","username":"a1"}""")).put(JSONObject("""{"id":"2","display_name":"al"}"""))
            .put("not a user").put(JSONObject("""{"id":"9","display_name":"Aa"}"""))
        // The ids come out as eva3, adam4 and adam4. The expected list keeps both Adam and adam
        // with Eva between them, so contacts, unlike users, are not sorted ignoring case.
        for (name in listOf("Eva", "Adam", "adam")) pbx.contacts.put(JSONObject().put("id", name.lowercase() + name.length).put("name", name))
        pbx.queues.put(JSONObject("""{"id":"q1","name":"support"}""")).put(JSONObject("""{"id":"q2","name":"Sales"}"""))
        pbx.calls.put("c7", JSONObject("""{"username":"100","user_ids":["1"]}"""))
        val lists = LinkedBlockingQueue<String>()
        val left = CountDownLatch(4)
        val sink = object : Sink() {
            override fun onUsersLoaded(users: MutableList<User>) = done(lists.add("users " + users.map { it.id }))
            override fun onContactsLoaded(contacts: MutableList<Contact>) = done(lists.add("contacts " + contacts.map { it.name }))
            override fun onQueuesLoaded(queues: MutableList<Queue>) = done(lists.add("queues " + queues.map { it.name }))
            override fun onCallsLoaded(calls: MutableList<Call2>) = done(lists.add("calls " + calls.map { it.callId + " " + it.username + " " + it.userIds }))
            fun done(added: Boolean) = left.countDown()
        }
        val api = apiHelper()
        ContactApiManager(sink, api).apply { loadUsers(); loadContacts() }
        QueuesApiManager(sink, api).loadQueues()
        CallsApiManager(sink, api).loadCalls()

        // Callbacks may arrive in any order, hence the sorted comparison below.
        assertTrue(left.await(10, TimeUnit.SECONDS))
        // Users: no id left out, by display name then user name, and those read before the bad entry.
        assertEquals(
            listOf("calls [c7 100 [1]]", "contacts [Adam, Eva, adam]", "queues [Sales, support]", "users [2, 1, 3]"),
            lists.sorted()
        )
        assertTrue(pbx.requests.any { it.startsWith("GET /user/contacts?limit=9999 ") })
    }

    @Test
    fun callActionsReachTheirPathsAndEmptyIdsAreRefused() = runBlocking {
        pbx.calls.put("c1", JSONObject()).put("c2", JSONObject())
        val calls = CallsApiManager(Sink(), apiHelper())
        calls.sendDtmf("c1", "5")
        assertTrue(calls.putCallOnWait("c1", "u7"))
        assertTrue(calls.startRecording("c1"))
        assertTrue(pbx.calls.getJSONObject("c1").getBoolean("recording"))
        assertTrue(calls.stopRecording("rec-c1"))
        assertTrue(calls.setHold(true, "c1"))
        assertTrue(pbx.calls.getJSONObject("c1").getBoolean("on_hold"))
        assertTrue(calls.setHold(false, "c1"))
        assertTrue(calls.transferCall(true, "c1", "204"))
        assertEquals("204", pbx.calls.getJSONObject("c1").getString("transfer_name"))
        assertTrue(calls.confirmOrCancelAttended(false, "c1"))
        assertTrue(calls.transferCall(true, "c1", "205"))
        assertTrue(calls.confirmOrCancelAttended(true, "c1"))
        assertTrue(calls.transferCall(false, "c2", "300"))
        // After the cancel and the confirm, transfer_name is gone and c1 records the confirmed
        // target 205 as transferred_to.
        assertEquals(
            """{"dtmf":"5","waiting_on":"u7","recording":false,"on_hold":false,"attended_transfer":false,"transferred_to":"205"}""",
            pbx.calls.getJSONObject("c1").toString()
        )
        assertEquals("""{"transferred_to":"300"}""", pbx.calls.getJSONObject("c2").toString())
        // A direct transfer (first argument false) goes to the channel's transfer path.
        assertTrue(pbx.requests.any { it.startsWith("POST /channel/c2/transfer ") })

        // Empty call ids are refused before any request, so the server's request count must not
        // change.
        val sent = pbx.requests.size
        assertFalse(calls.setHold(true, ""))
        assertFalse(calls.startRecording(""))
        assertFalse(calls.transferCall(false, "", "300"))
        assertFalse(calls.confirmOrCancelAttended(true, ""))
        assertEquals(sent, pbx.requests.size)
    }

    @Test
    fun profileFailureIsLoggedWhileDebuggingAndTheLogIsClearedOnlyOn200() {
        // With debug logging on, failed profile changes are appended to the stored error log.
        prefs.edit().putBoolean("flutter.geofence_debug_logging", true).commit()
        // Profile 42 is known to the server; 7 is not and gets 404.
        pbx.profiles.add("42")
        val api = apiHelper()
        api.setUserActiveProfile("42")
        assertEquals("42/override", pbx.activeProfile)
        api.setUserActiveProfile("7")
        val log = prefs.getString("flutter.geofence_android_error_log", "")!!
        assertTrue(log, log.contains("profileId: 7, type: override, statusCode: 404."))
        // A non-2xx answer reads as the body "ERROR".
        assertFalse(api.setCallOnHold(true, "no-such-channel"))
        api.resetUserActiveProfile()
        assertEquals("0/override", pbx.activeProfile)

        pbx.validTokens.remove("token-0") // the PBX answers 401: the log is kept, with a note
        assertFalse(api.postStoredErrorLogs())
        val kept = prefs.getString("flutter.geofence_android_error_log", "")!!
        assertTrue(kept, kept.startsWith(log) && kept.endsWith("statusCode: 401."))
        pbx.validTokens.add("token-0")
        // With the token accepted again, the whole kept log, note included, is sent as one entry,
        // and the preference is then removed rather than set to an empty string.
        assertTrue(api.postStoredErrorLogs())
        assertEquals(listOf(kept), pbx.logs)
        assertNull(prefs.getString("flutter.geofence_android_error_log", null))
        // An empty log sends nothing and returns false, so the server still holds one log.
        assertFalse(api.postStoredErrorLogs())
        assertEquals(1, pbx.logs.size)
        assertEquals(1, pbx.connections.get()) // each answer, 404 and 401 too, was closed: one connection served all
    }

    @Test
    fun liveEventsReachTheListenerAndMalformedFramesAreDropped() {
        // Called only to write the token preferences; its return value is not used.
        apiHelper()
        val events = LinkedBlockingQueue<String>()
        val client = RealtimeEventClient.factory.getOrCreate(prefs)
        client.setEventListener(object : EventListener {
            override fun onCallsUpdated(calls: MutableList<Call2>) { events.add("calls " + calls.map { it.callId }) }
            override fun onQueueUpdated(queue: Queue) { events.add("queue ${queue.id} ${queue.availableMembers}/${queue.totalMembers}") }
            override fun onUserStatusChanged(pbxUserId: String, status: String) { events.add("status $pbxUserId $status") }
        })
        client.connect()
        await { pbx.hasAuthenticatedClient() } // the authenticate frame carried the stored token

        // An array frame cut off mid-object; the events pushed after it still arrive, so the bad
        // frame is dropped without ending the connection.
        pbx.sendRaw("a[\"[\\\"queue\\\",{\\\"queue\\\":")
        // Two members with one paused give 1 available of 2 in total.
        pbx.push("queue", JSONObject().put("queue", JSONObject().put("id", "q1").put("members", JSONArray("""[{"paused":false},{"paused":true}]"""))))
        pbx.push("UserStatus", JSONObject().put("pbx_user_id", "u1").put("status", User.STATE_ACTIVE_1))
        pbx.push("usercalls", JSONObject().put("calls", JSONObject().put("c9", JSONObject().put("username", "100"))))
        assertEquals("queue q1 1/2", events.poll(10, TimeUnit.SECONDS))
        assertEquals("status u1 InUse", events.poll(10, TimeUnit.SECONDS))
        assertEquals("calls [c9]", events.poll(10, TimeUnit.SECONDS))
        // A status holding brackets and quotes is passed on verbatim, not parsed as JSON.
        pbx.push("UserStatus", JSONObject().put("pbx_user_id", "u2").put("status", "Away [\"lunch\"]"))
        assertEquals("status u2 Away [\"lunch\"]", events.poll(10, TimeUnit.SECONDS))

        client.disconnect()
        await { pbx.sockets.isEmpty() }
    }

    /**
     * Polls every 20 ms and fails with "timed out" once 10 seconds pass without the condition
     * holding.
     */
    private fun await(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
    }

    /**
     * Open and no-op, so a test overrides only the callbacks it checks and passes the base class
     * where none are checked.
     */
    private open class Sink : ApiEventSink {
        override fun onContactsLoaded(contacts: MutableList<Contact>) {}
        override fun onQueuesLoaded(queues: MutableList<Queue>) {}
        override fun transferCallDirect(number: String) {}
        override fun putCallOnWait(userId: String) {}
        override fun transferCallAttended(number: String) {}
        override fun onUsersLoaded(users: MutableList<User>) {}
        override fun sendDtmf(digit: String) {}
        override fun onCallsLoaded(calls: MutableList<Call2>) {}
    }
}
