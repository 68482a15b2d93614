/*
 * Drives CallActivity as SipService opens it. SipPeer places the INVITEs, PbxServer answers REST
 * requests and pushes realtime events, and assertions read the views, SipCall fields, SipPeer's
 * call records and the JSON objects the PBX keeps. setUp seeds the PBX and the stored preferences,
 * clears singletons, starts the service and registers it. open() then builds the activity from the
 * intent the service started and binds it to the running service. PBX replies and the service's
 * work run on other threads, so await() polls the main looper with real sleeps instead of
 * asserting at once; serverCall() and pushCalls() describe the PBX's side of a call and send it as
 * a usercalls event.
 */
package org.pjsip.pjsip.call.view

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.hardware.SensorManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.HandlerThread
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import app.api.ApiHelper
import app.api.RealtimeEventClient
import app.calls.TransferDialPadFragment
import app.calls.TransferQueuesFragment
import app.calls.TransferUsersFragment
import app.sip.call.SipCall
import java.util.Timer
import java.util.TimerTask
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.pjsip.pjsip.BackgroundService
import org.pjsip.pjsip.SipService
import org.pjsip.pjsip.SipServiceLauncher
import org.pjsip.pjsua2.SipPeer
import org.pjsip.pjsua2.pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED
import org.pjsip.pjsua2.pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED
import org.pjsip.pjsua2.pjsip_status_code.PJSIP_SC_DECLINE
import org.pjsip.pjsua2.pjsip_status_code.PJSIP_SC_OK
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowSensor
import pbx.PbxServer
import se.comcenter.unified.R
import se.zalvanix.unified.MainActivity
import se.zalvanix.unified.SipPreferences

/** The call screen as SipService opens it, over the pjsua2 stand-in (SipPeer) and the PBX stand-in. */
@RunWith(RobolectricTestRunner::class)
class CallActivityTest {
    private val app: Application get() = RuntimeEnvironment.getApplication()
    /**
     * Started in each setUp and closed last in tearDown.
     */
    private lateinit var pbx: PbxServer
    private lateinit var sip: ServiceController<SipService>
    /**
     * Set only by open(); tearDown checks that it was initialised before destroying it.
     */
    private lateinit var screen: ActivityController<CallActivity>
    private val service: SipService get() = sip.get()
    private val activity: CallActivity get() = screen.get()
    private val worker: HandlerThread
        get() = BackgroundService::class.java.getDeclaredField("thread").apply { isAccessible = true }.get(service) as HandlerThread

    @Before
    fun setUp() {
        pbx = PbxServer.start()
        pbx.validTokens.add("token-0")
        // User 7 (PBX id p1, number 301, status InUse) and queue q1 (number 500, one unpaused
        // member) are the rows the transfer tests act on.
        pbx.users.put(JSONObject("""{"id":"7","pbx_user_id":"p1","number":"301","first_name":"Ann","last_name":"Lee","status":"InUse"}"""))
        pbx.queues.put(JSONObject("""{"id":"q1","name":"Sales","number":"500","members":[{"paused":false}]}"""))
        pbx.contacts.put(JSONObject("""{"id":"k1","name":"Kim"}"""))
        // ApiHelper's private static instance is cleared through reflection, next to the two
        // setInstance(null) resets, so no test starts with instances left from another.
        ApiHelper::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        RealtimeEventClient.setInstance(null)
        SipPreferences.companion.setInstance(null)
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI) })
        // token-0 is one of the PBX's valid tokens, and its expiry is set one hour (3,600,000 ms)
        // ahead.
        app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
            .putString("flutter.sip_account_data", """{"username":"201","password":"pw","domain":"pbx.example","transport":"tcp"}""")
            .putString("flutter.auth_token_key", "token-0").putString("flutter.refresh_token_key", "refresh-1")
            .putLong("flutter.oauth_token_expires_at", System.currentTimeMillis() + 3_600_000).commit()
        sip = Robolectric.buildService(SipService::class.java).create()
        SipServiceLauncher.companion.startService(app)
        // The launcher's start intent is handed to the service and its worker idled once; SipPeer
        // then answers the REGISTER with 200 OK.
        sip.withIntent(shadowOf(app).nextStartedService).startCommand(0, 1)
        shadowOf(worker.looper).idle()
        SipPeer.register(PJSIP_SC_OK, 300)
    }

    @After
    fun tearDown() {
        // The hang-up test destroys the screen itself, and some tests never open one.
        if (::screen.isInitialized && !activity.isDestroyed) screen.pause().stop().destroy()
        sip.destroy()
        pbx.close()
    }

    private fun invite(from: String) = SipPeer.invite(from, "")

    /** The PBX's view of SIP call [id] of this account, as GET /user/calls and usercalls events give it. */
    private fun serverCall(id: Int, key: String = "c1", username: String = "201"): JSONObject =
        JSONObject().put("sip_call_id", id).put("sip_id", "sip-$key").put("username", username).also { pbx.calls.put(key, it) }

    /** Opens the screen SipService started, bound to the running service, and waits until it lists [count] calls. */
    private fun open(count: Int) {
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(CallActivity::class.java.name, intent.component!!.className)
        // Lets the activity's bindService reach this running service's binder instead of creating
        // another.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, SipService::class.java), service.onBind(null))
        // setup() takes the activity through create, start, resume and visible.
        screen = Robolectric.buildActivity(CallActivity::class.java, intent).setup()
        await { list().adapter.count == count }
    }

    private fun call(id: Int): SipCall = service.getCall(id)!!

    /** The call list, laid out so that its rows are there to read. */
    private fun list(): ListView = laidOut(activity.findViewById(R.id.callActivityCallsListView))

    /**
     * measure(0, 0) passes UNSPECIFIED specs; the layout at 1080 by 1920 makes a ListView build
     * its child rows, which getChildAt needs.
     */
    private fun <T : View> laidOut(v: T): T = v.apply { measure(0, 0); layout(0, 0, 1080, 1920) }

    private fun <T : View> view(id: Int): T = activity.findViewById(id)

    private fun text(id: Int) = view<TextView>(id).text.toString()

    private fun click(id: Int) = view<View>(id).performClick()

    /**
     * createdFromResId is the drawable resource the icon was set from, so icons are compared by
     * resource id.
     */
    private fun icon(v: ImageView) = shadowOf(v.drawable).createdFromResId

    /**
     * Resolves a colour resource to its ARGB value for comparing with card backgrounds and text
     * colours.
     */
    private fun colour(id: Int) = ContextCompat.getColor(app, id)

    private fun answer(id: Int) {
        click(R.id.answerCardView)
        // The title turns into the mm:ss call timer once the call is connected.
        await { call(id).callState == PJSIP_INV_STATE_CONFIRMED && text(R.id.callViewTitleText).matches(Regex("\\d\\d:\\d\\d")) }
    }

    /**
     * toString and reparse give the event its own copy of the calls rather than the live objects.
     */
    private fun pushCalls() = pbx.push("usercalls", JSONObject().put("calls", JSONObject(pbx.calls.toString())))

    /**
     * Polls for up to 10 s of real time: each round idles the main looper, checks, then sleeps 20
     * ms so the PBX and service threads can move on.
     */
    private fun await(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
    }

    @Test
    fun listsCallsByStateAndShowsTheSelectedCallsPanel() {
        val alice = invite("\"Alice\" <sip:200@pbx.example>")
        val bob = invite("<sip:202@pbx.example>")
        // Only Alice has a server call; its name carries padding and its number a space.
        serverCall(alice).put("caller_name", " Alice Smith ").put("caller_number", "+46 200")
        open(2)
        val rows = (0..1).map { list().getChildAt(it) }
        // Both incoming calls use the early colour, and only the first row shows the selected
        // mark.
        rows.forEach { assertEquals(colour(R.color.call_early), it.findViewById<CardView>(R.id.call_list_item_cardView).cardBackgroundColor.defaultColor) }
        assertEquals(listOf(View.VISIBLE, View.GONE), rows.map { it.findViewById<View>(R.id.call_list_item_selected).visibility })
        assertEquals(app.getString(R.string.incoming_call), text(R.id.callViewTitleText))
        assertEquals(View.VISIBLE, view<View>(R.id.answerCardView).visibility)

        // performItemClick(view, position, id) selects the second call.
        list().performItemClick(rows[1], 1, 1)
        await { call(bob).isSelected && !call(alice).isSelected }
        answer(bob) // no server call yet: no hold, record or transfer
        assertEquals("202", text(R.id.currentCallNameText))
        assertEquals(View.INVISIBLE, view<View>(R.id.call_buttons_layout).visibility)
        // The answered call's row changes to the active colour once the list refreshes.
        await { list().getChildAt(1).findViewById<CardView>(R.id.call_list_item_cardView).cardBackgroundColor.defaultColor == colour(R.color.call_active) }

        list().performItemClick(list().getChildAt(0), 0, 0)
        // answer() taps the answer card, which acts on the selected call, so Alice is selected
        // first.
        answer(alice)
        // The server's caller name is trimmed, and its number loses the space.
        assertEquals("Alice Smith", text(R.id.currentCallNameText))
        assertEquals("+46200", text(R.id.currentCallNumberText))
        // Alice has a server call, so hold, record and transfer are shown.
        assertEquals(View.VISIBLE, view<View>(R.id.call_buttons_layout).visibility)
    }

    @Test
    fun anOutgoingCallShowsTheCallingPanel() {
        SipServiceLauncher.companion.startCall(app, "100", "Bob")
        // startId 2, because setUp already delivered one start.
        sip.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        shadowOf(worker.looper).idle()
        open(1)
        await { text(R.id.callViewTitleText) == app.getString(R.string.calling) }
        // Hang-up is visible, answer is gone and the buttons are invisible, followed by the name
        // and number given to startCall.
        assertEquals(listOf<Any>(View.VISIBLE, View.GONE, View.INVISIBLE, "Bob", "100"), listOf(view<View>(R.id.hangupCardView).visibility,
            view<View>(R.id.answerCardView).visibility, view<View>(R.id.call_buttons_layout).visibility, text(R.id.currentCallNameText), text(R.id.currentCallNumberText)))
    }

    @Test
    fun declinesAnswersMutesSpeakerBluetoothAndHangsUp() {
        val first = invite("<sip:200@pbx.example>")
        val second = invite("<sip:202@pbx.example>")
        open(2)
        assertEquals(View.GONE, view<View>(R.id.callActivityBTButton).visibility) // no headset: state -1

        click(R.id.hangupCardView) // the selected incoming call is declined
        await { list().adapter.count == 1 }
        // 603 Decline is what the remote side received.
        assertEquals(PJSIP_SC_DECLINE, SipPeer.call(first).lastStatusCode)
        answer(second)

        click(R.id.callActivityMicButton)
        assertTrue(call(second).isMicMuted)
        assertFalse(SipPeer.hearsMicrophone(second))
        await { icon(view(R.id.callActivityMicButtonImageView)) == R.drawable.ic_mic_off_white_24dp }

        click(R.id.callActivitySpeakerButtonLayout)
        await { view<View>(R.id.callActivitySpeakerButtonLayoutImageView).isSelected }

        val headset = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BLUETOOTH_SCO).build()
        shadowOf(service.getSystemService(AudioManager::class.java)).addOutputDevice(headset, false)
        // The headset is added and the state change reported through the service's event handler;
        // state 0 is enough to show the button.
        service.eventHandler!!.onBluetoothStateChanged(0) // the service reports the headset
        await { view<View>(R.id.callActivityBTButton).visibility == View.VISIBLE }
        click(R.id.callActivityBTButton)
        // Tapping the button switches the icon to the blue Bluetooth drawable.
        await { icon(view(R.id.callActivityBTButton)) == R.drawable.ic_bluetooth_blue_24dp }

        click(R.id.hangupCardView)
        // Hanging up the last call finishes the screen.
        await { activity.isFinishing }
        assertEquals(PJSIP_INV_STATE_DISCONNECTED, SipPeer.call(second).state)
        // The private mTimer is read before destroy; scheduling on it afterwards throws
        // IllegalStateException, as java.util.Timer does once cancelled.
        val timer = CallActivity::class.java.getDeclaredField("mTimer").apply { isAccessible = true }.get(activity) as Timer
        screen.pause().stop().destroy()
        assertThrows(IllegalStateException::class.java) { timer.schedule(object : TimerTask() { override fun run() = Unit }, 0) } // the call timer ended with the screen
    }

    @Test
    fun holdRecordAndAttendedTransferGoThroughThePbx() {
        val id = invite("<sip:200@pbx.example>")
        val server = serverCall(id)
        open(1)
        answer(id)
        await { view<View>(R.id.call_buttons_layout).visibility == View.VISIBLE }
        // Waits until the realtime client has connected with its token, so that pushCalls() has a
        // client to reach.
        await { pbx.hasAuthenticatedClient() }

        click(R.id.holdCallLinearLayout)
        // The PBX sets on_hold on the stored object, but the label only changes after the pushed
        // usercalls event.
        await { server.optBoolean("on_hold") }
        pushCalls()
        await { text(R.id.holdCallTextView) == app.getString(R.string.resume) }
        click(R.id.holdCallLinearLayout)
        // Resuming is a DELETE on the channel's hold resource, keyed by the server call key c1.
        await { pbx.requests.any { it.startsWith("DELETE /channel/c1/hold") } && !server.getBoolean("on_hold") }

        click(R.id.recordCallLinearLayout)
        await { server.optBoolean("recording") }
        pushCalls()
        await { text(R.id.recordCallTextView) == app.getString(R.string.record_stop) }
        click(R.id.recordCallLinearLayout)
        await { !server.getBoolean("recording") }

        server.put("attended_transfer", true).put("transfer_name", "Bob")
        pushCalls()
        // An attended transfer in progress is only shown once the PBX pushes it.
        await { view<View>(R.id.attended_transfer_view).visibility == View.VISIBLE }
        click(R.id.attended_cancel_button)
        await { !server.getBoolean("attended_transfer") }
        // Cancelling cleared the flag, so it is set again before confirming.
        server.put("attended_transfer", true).put("transfer_name", "Bob")
        click(R.id.attended_confirm_button)
        await { server.optString("transferred_to") == "Bob" }
    }

    @Test
    fun refusedHoldShowsTheErrorSnackbar() {
        val id = invite("<sip:200@pbx.example>")
        serverCall(id)
        open(1)
        answer(id)
        await { call(id).apiCallId == "c1" }
        pbx.calls.remove("c1") // the PBX no longer knows the channel
        click(R.id.holdCallLinearLayout)
        // The snackbar view may not exist yet while waiting, hence the ?. chain.
        await { activity.findViewById<TextView>(R.id.snackbar_text)?.text?.toString() == app.getString(R.string.hold_call_failed_message) }
    }

    /** Shows the transfer dialog (unless it is open) on [page] and returns that page's view. */
    private fun transferPage(page: Int, type: Class<out Fragment>): View {
        if (activity.supportFragmentManager.findFragmentByTag("TransferDialog")?.isAdded != true) click(R.id.transferCallLinearLayout)
        val dialog = shown("TransferDialog")
        dialog.requireView().findViewById<ViewPager>(R.id.transfer_view_pager).currentItem = page
        await { dialog.childFragmentManager.fragments.any { type.isInstance(it) && it.isResumed } }
        val fragment = dialog.childFragmentManager.fragments.first { type.isInstance(it) }
        return laidOut(fragment.requireView())
    }

    private fun shown(tag: String): DialogFragment {
        await { activity.supportFragmentManager.findFragmentByTag(tag)?.isResumed == true }
        return activity.supportFragmentManager.findFragmentByTag(tag) as DialogFragment
    }

    /**
     * Lays the list out on each poll, since rows appear only after the adapter has data and layout
     * has run; returns the first row's button.
     */
    private fun rowButton(page: View, list: Int, button: Int): View {
        val rows = page.findViewById<ListView>(list)
        await { laidOut(rows).childCount > 0 }
        return rows.getChildAt(0).findViewById(button)
    }

    @Test
    fun transferDialogSendsUsersQueuesAndTypedNumbersToThePbx() {
        val id = invite("<sip:200@pbx.example>")
        val server = serverCall(id)
        open(1)
        answer(id)
        // apiCallId c1 shows that the server call has been matched to this SIP call.
        await { call(id).apiCallId == "c1" }

        var page = transferPage(0, TransferUsersFragment::class.java)
        val users = page.findViewById<ListView>(R.id.transfer_user_list_view)
        await { users.adapter.count == 1 }
        users.performItemClick(null, 0, 0) // selecting the user shows its buttons
        await { rowButton(page, R.id.transfer_user_list_view, R.id.user_item_buttons_layout).visibility == View.VISIBLE }
        rowButton(page, R.id.transfer_user_list_view, R.id.user_item_direct_button).performClick()
        // A direct transfer to a user sends the user's number, 301.
        await { server.optString("transferred_to") == "301" }

        page = transferPage(0, TransferUsersFragment::class.java)
        rowButton(page, R.id.transfer_user_list_view, R.id.user_item_attended_button).performClick()
        // An attended transfer to the user sets transfer_name to 301 and raises the attended flag.
        await { server.optString("transfer_name") == "301" && server.getBoolean("attended_transfer") }

        page = transferPage(0, TransferUsersFragment::class.java)
        rowButton(page, R.id.transfer_user_list_view, R.id.user_item_wait_button).performClick() // the user is in a call
        // Waiting on a user sends the user's id, 7, not its number.
        await { server.optString("waiting_on") == "7" }

        page = transferPage(1, TransferQueuesFragment::class.java)
        page.findViewById<ListView>(R.id.transfer_queues_list_view).performItemClick(null, 0, 0)
        await { rowButton(page, R.id.transfer_queues_list_view, R.id.queue_item_direct_cardView).visibility == View.VISIBLE }
        rowButton(page, R.id.transfer_queues_list_view, R.id.queue_item_direct_button).performClick()
        // A queue transfer sends the queue's number, 500.
        await { server.optString("transferred_to") == "500" }

        page = transferPage(2, TransferDialPadFragment::class.java)
        // Keys 7, 0 and 1 build the number 701.
        listOf(R.id.dial_button_7, R.id.dial_button_0, R.id.dial_button_1).forEach { page.findViewById<View>(it).performClick() }
        page.findViewById<View>(R.id.dial_pad_direct_button).performClick()
        // The cleared input hides the buttons again, so a second tap cannot send an empty number.
        assertEquals(listOf(View.INVISIBLE, false), listOf(page.findViewById<View>(R.id.dial_pad_transfer_buttons_layout).visibility, page.findViewById<View>(R.id.dial_pad_direct_button).isClickable))
        await { server.optString("transferred_to") == "701" }

        page = transferPage(2, TransferDialPadFragment::class.java)
        page.findViewById<View>(R.id.dial_button_8).performClick()
        page.findViewById<View>(R.id.dial_pad_attended_button).performClick()
        assertEquals(listOf(View.INVISIBLE, false), listOf(page.findViewById<View>(R.id.dial_pad_transfer_buttons_layout).visibility, page.findViewById<View>(R.id.dial_pad_attended_button).isClickable))
        // An attended transfer to the typed 8 puts it in transfer_name.
        await { server.optString("transfer_name") == "8" }
    }

    @Test
    fun dialPadKeysSendTheirDigits() {
        val id = invite("<sip:200@pbx.example>")
        val server = serverCall(id)
        open(1)
        answer(id)
        await { call(id).apiCallId == "c1" }
        click(R.id.dialPadLinearLayout)
        val pad = shown("CallDialPadFragment")
        pad.requireView().findViewById<View>(R.id.dial_button_1).performClick()
        // Each key appends its digit to what the PBX stored: 1, then 1#.
        await { server.optString("dtmf") == "1" }
        pad.requireView().findViewById<View>(R.id.dial_button_square).performClick()
        await { server.optString("dtmf") == "1#" }
        assertEquals("1#", pad.requireView().findViewById<TextView>(R.id.dial_pad_input).text.toString())

        screen.recreate() // a rotation: the system recreates the sheet, which still sends its keys
        shown("CallDialPadFragment").requireView().findViewById<View>(R.id.dial_button_5).performClick()
        // The recreated sheet keeps sending to the same call, so the stored string becomes 1#5.
        await { server.optString("dtmf") == "1#5" }
    }

    @Test
    fun serverDataLoadsOnResumeAndLiveEventsUpdateIt() {
        val id = invite("<sip:200@pbx.example>") // no display name: the user's name fills it in
        // Every server flag is set so that loading on resume can be checked field by field.
        serverCall(id).put("on_hold", true).put("recording", true).put("recording_id", "r1")
            .put("attended_transfer", true).put("transfer_name", "Bob").put("user_ids", JSONArray().put("p1"))
        pbx.users.put(JSONObject("""{"id":"8","pbx_user_id":"p2","number":"302","first_name":"","last_name":"Moe"}""")) // no first name
        open(1)
        await { call(id).apiCallId == "c1" }
        with(call(id)) {
            // The display name comes from user p1 in user_ids, with first and last name joined as
            // Ann Lee.
            assertEquals(listOf<Any>("sip-c1", true, true, "r1", true, "Bob", "Ann Lee"),
                listOf(sipId, isHold, isRecording, recordingId, isAttendedTransfer, transferName, remoteInfo.displayName))
        }
        // All four lists were fetched when the screen resumed.
        listOf("GET /company/users", "GET /user/contacts", "GET /user/queues", "GET /user/calls").forEach { path ->
            assertTrue(path, pbx.requests.any { it.startsWith(path) })
        }

        answer(id)
        await { pbx.hasAuthenticatedClient() }
        // p1 is now ringing, so that user's row name turns to the early colour.
        pbx.push("UserStatus", JSONObject().put("pbx_user_id", "p1").put("status", "Ringing"))
        // One of the two members is paused, so the queue row shows 1 / 2 available.
        pbx.push("queue", JSONObject().put("queue", JSONObject().put("id", "q1").put("members", JSONArray("""[{"paused":false},{"paused":true}]"""))))
        pbx.calls.getJSONObject("c1").put("on_hold", false).put("recording", false)
        pushCalls()
        // Clearing recording on the server also empties recordingId.
        await { !call(id).isHold && !call(id).isRecording && call(id).recordingId == "" }

        val users = transferPage(0, TransferUsersFragment::class.java)
        await { rowButton(users, R.id.transfer_user_list_view, R.id.user_item_name_text_view).let { (it as TextView).currentTextColor == colour(R.color.call_early) } }
        val queues = transferPage(1, TransferQueuesFragment::class.java)
        await { (rowButton(queues, R.id.transfer_queues_list_view, R.id.queue_item_members_available) as TextView).text.toString() == "1 / 2" }
    }

    @Test
    fun aServerCallThatMatchesNoSipCallLeavesItUntouched() {
        val id = invite("\"Alice\" <sip:200@pbx.example>")
        val other = invite("<sip:202@pbx.example>")
        // c2's sip_call_id 99 matches no SIP call.
        serverCall(99, key = "c2").put("caller_name", "Other") // another call of this account
        // c3 has Alice's id but another username, so it must not match either.
        serverCall(id, key = "c3", username = "999").put("caller_name", "Other") // same id, another account
        serverCall(other)
        open(2)
        // Waiting for the other call's match shows that the whole usercalls list has been applied.
        await { call(other).apiCallId == "c1" } // the server's calls were applied
        answer(id)
        // Alice keeps her SIP display name and gets no server id or sip id.
        assertEquals(listOf("", null, "Alice"), listOf(call(id).apiCallId, call(id).sipId, text(R.id.currentCallNameText)))
        assertEquals(View.INVISIBLE, view<View>(R.id.call_buttons_layout).visibility)
    }

    @Test
    fun homeOpensMainActivityAndCoveringTheSensorTurnsTheScreenOff() {
        val sensors = app.getSystemService(SensorManager::class.java)
        val proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY)
        // The proximity sensor is added before the screen opens.
        shadowOf(sensors).addSensor(proximity)
        invite("<sip:200@pbx.example>")
        open(1)
        // Drains the started activities, so the next one read is the one the home button starts.
        while (shadowOf(app).nextStartedActivity != null) Unit
        click(R.id.callActivityHomeButton)
        val home = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, home.component!!.className)
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP, home.flags)

        // A reading of 0, the sensor covered, makes the screen hold a wake lock; the reading of 5
        // below releases it.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, floatArrayOf(0f)).build())
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, floatArrayOf(5f)).build())
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
    }
}
