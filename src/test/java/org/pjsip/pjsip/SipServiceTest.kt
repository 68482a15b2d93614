/*
 * Exercises SipService under Robolectric: SipServiceLauncher queues start intents, and each one is
 * fed to a ServiceController, while SipPeer answers registrations, places INVITEs and records what
 * the remote side saw. setUp gives every test a fresh service with Wi-Fi and a stored TCP account.
 * deliver() and idle() then move the work through the service's own HandlerThread and the main
 * looper in turn. Results come from three places: the broadcasts the app sent, the Robolectric
 * shadow of the service (self-stop, foreground notification, started activity) and SipPeer's
 * records of calls and transports.
 */
package org.pjsip.pjsip

import android.app.Application
import android.content.Context
import android.content.Intent
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.VibratorManager
import android.provider.Settings
import app.sip.call.SipAccount
import java.time.Duration
import java.util.concurrent.CountDownLatch
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.pjsip.pjsip.call.view.CallActivity
import org.pjsip.pjsua2.SipPeer
import org.pjsip.pjsua2.pjsip_inv_state.PJSIP_INV_STATE_CALLING
import org.pjsip.pjsua2.pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED
import org.pjsip.pjsua2.pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED
import org.pjsip.pjsua2.pjsip_inv_state.PJSIP_INV_STATE_INCOMING
import org.pjsip.pjsua2.pjsip_status_code.PJSIP_SC_BUSY_HERE
import org.pjsip.pjsua2.pjsip_status_code.PJSIP_SC_OK
import org.pjsip.pjsua2.pjsip_status_code.PJSIP_SC_REQUEST_TIMEOUT
import org.pjsip.pjsua2.pjsip_status_code.PJSIP_SC_RINGING
import org.pjsip.pjsua2.pjsip_transport_type_e.PJSIP_TRANSPORT_TCP
import org.pjsip.pjsua2.pjsip_transport_type_e.PJSIP_TRANSPORT_TCP6
import org.pjsip.pjsua2.pjsip_transport_type_e.PJSIP_TRANSPORT_UDP6
import org.pjsip.pjsua2.pjsua_state
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowNetworkCapabilities
import se.zalvanix.unified.SipPreferences

/** SipService driven by SipServiceLauncher's intents, with SipPeer playing the registrar and the remote parties. */
@RunWith(RobolectricTestRunner::class)
class SipServiceTest {
    private val app: Application get() = RuntimeEnvironment.getApplication()
    private val launcher = SipServiceLauncher.companion
    /**
     * Rebuilt in setUp, so every test gets a new service instance.
     */
    private lateinit var controller: ServiceController<SipService>
    private val service: SipService get() = controller.get()
    /**
     * The service's worker thread, read through reflection from BackgroundService's private field
     * "thread". The cast only holds because SipService extends BackgroundService, and the tests
     * idle this thread's looper to run the service's queued work.
     */
    private val worker: HandlerThread
        get() = BackgroundService::class.java.getDeclaredField("thread").apply { isAccessible = true }.get(service) as HandlerThread

    @Before
    fun setUp() {
        // Clears the SipPreferences singleton before the service is built, so values held from an
        // earlier test are not reused alongside the account written below.
        SipPreferences.companion.setInstance(null)
        network(NetworkCapabilities.TRANSPORT_WIFI)
        // Transport "tcp" is why registrations in these tests come back as PJSIP_TRANSPORT_TCP6 or
        // PJSIP_TRANSPORT_TCP.
        val account = JSONObject().put("username", "201").put("password", "pw").put("domain", "pbx.example").put("transport", "tcp")
        // commit() writes synchronously, so the account is stored before create() runs the
        // service.
        prefs().putString("flutter.sip_account_data", account.toString()).commit()
        controller = Robolectric.buildService(SipService::class.java).create()
    }

    @After
    fun tearDown() {
        // Destroys first, then waits up to five seconds for the worker thread to end; join returns
        // quietly on timeout, so a hanging thread does not fail the test here.
        controller.destroy()
        worker.join(5000)
    }

    private fun prefs() = app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()

    /**
     * Replaces the active network's capabilities with a set holding only the given transport,
     * which is what the service's network checks then see.
     */
    private fun network(transport: Int) {
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(transport) })
    }

    /** Hands the intent the launcher started to the service and lets its thread and the main thread run. */
    private fun deliver() {
        // nextStartedService removes the oldest queued start intent, so each deliver() consumes
        // exactly one launcher call; startId is always 1 here.
        controller.withIntent(shadowOf(app).nextStartedService).startCommand(0, 1)
        idle()
    }

    /**
     * Runs worker, then main, then worker again, so anything the main thread posted back to the
     * service's thread during the first two passes also runs.
     */
    private fun idle() {
        shadowOf(worker.looper).idle()
        shadowOf(Looper.getMainLooper()).idle()
        shadowOf(worker.looper).idle()
    }

    private fun start() {
        launcher.startService(app)
        deliver()
    }

    /**
     * Filters every broadcast sent since the test began, so the lists grow across calls and
     * assertions compare whole histories.
     */
    private fun sent(action: String) = shadowOf(app).broadcastIntents.filter { it.action == action }

    /**
     * A missing extra reads as 9, a value none of the expected statuses uses, so it shows up in
     * the compared list.
     */
    private fun statuses() = sent(SipActions.REGISTRATION_EVENT).map { it.getIntExtra(SipActions.EXTRA_VALUE, 9) }

    /**
     * Consumes the oldest started activity, so a later call looks at the next one.
     */
    private fun openedCallScreen() = shadowOf(app).nextStartedActivity?.component?.className == CallActivity::class.java.name

    @Test
    fun startRegistersTheStoredAccountAndBroadcastsItsStatus() {
        start()
        assertEquals(pjsua_state.PJSUA_STATE_RUNNING, SipPeer.libraryState())
        // SipPeer.register answers the pending REGISTER with the given status and expiry (200 OK,
        // 300 s) and returns the transport it came over.
        assertEquals(PJSIP_TRANSPORT_TCP6, SipPeer.register(PJSIP_SC_OK, 300))
        launcher.requestRegistration(app)
        deliver()
        // The 0 comes from startup, the first 1 from the 200 OK, and a further 1 from
        // requestRegistration reporting the current state again.
        assertEquals(listOf(0, 1, 1), statuses())
    }

    @Test
    fun updateAccountUsesTheGivenAccountAndAZeroExpiryIsUnregistered() {
        // With the stored account removed, only the SipAccount in the intent can produce this
        // registration.
        prefs().clear().commit()
        launcher.updateAccount(app, SipAccount("301", "pw", "pbx.example", 5070, "udp"))
        deliver()
        // Port 5070 and "udp" lead to UDP6; an expiry of 0 in the 200 OK is reported as -1,
        // unregistered.
        assertEquals(PJSIP_TRANSPORT_UDP6, SipPeer.register(PJSIP_SC_OK, 0))
        assertEquals(listOf(0, -1), statuses())
    }

    @Test
    fun failedRegistrationTogglesTransportTwiceThenStops() {
        start()
        // Each request timeout switches the transport, TCP6 to TCP to TCP6; the idle() after each
        // answer lets the retry be sent before the next one.
        assertEquals(PJSIP_TRANSPORT_TCP6, SipPeer.register(PJSIP_SC_REQUEST_TIMEOUT, 0))
        idle()
        assertEquals(PJSIP_TRANSPORT_TCP, SipPeer.register(PJSIP_SC_REQUEST_TIMEOUT, 0))
        idle()
        assertEquals(PJSIP_TRANSPORT_TCP6, SipPeer.register(PJSIP_SC_REQUEST_TIMEOUT, 0))
        idle()
        // A 0 for startup and for each of the two retries, then -1 once the third timeout ends the
        // attempts and the service stops itself.
        assertEquals(listOf(0, 0, 0, -1), statuses())
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun withoutAnAccountTheServiceStops() {
        prefs().clear().commit()
        start()
        // Without an account the pjsua library is never started.
        assertEquals(pjsua_state.PJSUA_STATE_NULL, SipPeer.libraryState())
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun offWifiWithMethodWifiTheServiceStops() {
        // With only a cellular transport the service stops right after start.
        network(NetworkCapabilities.TRANSPORT_CELLULAR)
        start()
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun startCallPlacesTheCallAndOpensTheCallScreen() {
        start()
        launcher.startCall(app, "100", "Bob")
        deliver()
        val call = service.getCalls()!!.single()
        // The dialled number is addressed at the account's domain with its TCP transport.
        assertEquals("<sip:100@pbx.example;transport=tcp>", SipPeer.call(call.id).remoteUri)
        assertEquals(PJSIP_INV_STATE_CALLING, call.callState)
        assertEquals("Bob", call.remoteInfo.displayName)
        assertEquals(call.id, sent(SipActions.CALL_CREATED_EVENT).single().getIntExtra(SipActions.EXTRA_CALL_ID, -1))
        assertNotNull(shadowOf(service).lastForegroundNotification)
        assertTrue(openedCallScreen())
        // A 180 Ringing from the remote side does not move the call out of CALLING.
        SipPeer.respond(call.id, PJSIP_SC_RINGING)
        assertEquals(PJSIP_INV_STATE_CALLING, call.callState)
    }

    @Test
    fun aFifthOutgoingCallIsRefused() {
        start()
        // Dials 100 through 104; only four of the five calls are kept.
        repeat(5) {
            launcher.startCall(app, "10$it", "")
            deliver()
        }
        assertEquals(4, service.getCalls()!!.size)
    }

    @Test
    fun incomingCallRingsReadsTheHeadersAndOpensTheCallScreen() {
        start()
        // Vibrate-when-ringing is switched on, so this incoming call must vibrate.
        Settings.System.putInt(app.contentResolver, Settings.System.VIBRATE_WHEN_RINGING, 1)
        // X-ChannelID becomes remoteUser, and X-GUID with its spaces removed ("ab cd" to "abcd")
        // becomes remoteName.
        val id = SipPeer.invite("\"Alice\" <sip:200@pbx.example>", "X-ChannelID: chan-1\nX-GUID: ab cd\n")
        val call = service.getCall(id)!!
        // The service answers the INVITE with 180 Ringing on its own.
        assertEquals(PJSIP_SC_RINGING, SipPeer.call(id).lastStatusCode)
        assertEquals(PJSIP_INV_STATE_INCOMING, call.callState)
        assertEquals("chan-1" to "abcd", call.remoteUser to call.remoteName)
        assertEquals("Alice" to "200", call.remoteInfo.displayName to call.remoteInfo.userPart)
        assertTrue(shadowOf(service.getSystemService(VibratorManager::class.java)!!.defaultVibrator).isVibrating)
        assertEquals(id, sent(SipActions.INCOMING_CALL_EVENT).single().getIntExtra(SipActions.EXTRA_CALL_ID, -1))
        assertTrue(openedCallScreen())
    }

    @Test
    fun withNoVibrateSettingStoredAnIncomingCallIsShownAndOpensTheCallScreen() {
        start()
        // No VIBRATE_WHEN_RINGING value is stored in this test; the call must still be shown and
        // open the screen.
        val id = SipPeer.invite("\"Alice\" <sip:200@pbx.example>", "")
        assertEquals("Alice", service.getCall(id)!!.remoteInfo.displayName)
        assertNotNull(shadowOf(service).lastForegroundNotification)
        assertTrue(openedCallScreen())
    }

    @Test
    fun aSecondCallLeavesTheSpeakerOffAndTheSpeakerButtonSwitchesItOff() {
        start()
        val audio = service.getSystemService(AudioManager::class.java)!!
        // The first call is answered, and a second incoming call and a third outgoing one must all
        // leave the speaker off.
        service.getCall(SipPeer.invite("<sip:200@pbx.example>", ""))!!.acceptCall()
        SipPeer.invite("<sip:201@pbx.example>", "")
        launcher.startCall(app, "100", "")
        deliver()
        assertFalse(audio.isSpeakerphoneOn)
        service.toggleSpeaker()
        service.toggleSpeaker()
        assertFalse(audio.isSpeakerphoneOn)
        // The two toggles broadcast true, then false.
        assertEquals(listOf(true, false), sent(SipActions.SPEAKER_EVENT).map { it.getBooleanExtra(SipActions.EXTRA_VALUE, true) })
    }

    @Test
    fun inSilentModeOnlyASecondCallVibratesAndAFifthIsBusy() {
        start()
        // With the ringer silent, the first call must not vibrate but the second one does.
        service.getSystemService(AudioManager::class.java)!!.ringerMode = AudioManager.RINGER_MODE_SILENT
        val vibrator = shadowOf(service.getSystemService(VibratorManager::class.java)!!.defaultVibrator)
        SipPeer.invite("<sip:200@pbx.example>", "")
        assertFalse(vibrator.isVibrating)
        SipPeer.invite("<sip:201@pbx.example>", "")
        assertTrue(vibrator.isVibrating)
        SipPeer.invite("<sip:202@pbx.example>", "")
        SipPeer.invite("<sip:203@pbx.example>", "")
        val fifth = SipPeer.invite("<sip:204@pbx.example>", "")
        // The fifth INVITE is answered 486 Busy Here and never becomes a service call.
        assertEquals(PJSIP_SC_BUSY_HERE, SipPeer.call(fifth).lastStatusCode)
        assertNull(service.getCall(fifth))
        assertEquals(4, service.getCalls()!!.size)
    }

    @Test
    fun answeredCallConnectsAudioMutesAndHangingUpTheLastCallStopsTheService() {
        start()
        SipPeer.register(PJSIP_SC_OK, 300)
        val call = service.getCall(SipPeer.invite("<sip:200@pbx.example>", ""))!!
        call.acceptCall()
        assertEquals(PJSIP_INV_STATE_CONFIRMED, call.callState)
        // connectTime is set once the call is confirmed.
        assertTrue(call.connectTime > 0)
        assertNotNull(shadowOf(service).lastForegroundNotification)
        // hearsMicrophone tells whether the call's audio carries the microphone; muting must
        // remove it.
        assertTrue(SipPeer.hearsMicrophone(call.id))
        assertTrue(call.muteCall(true))
        assertFalse(SipPeer.hearsMicrophone(call.id))
        service.toggleSpeaker()
        assertTrue(sent(SipActions.SPEAKER_EVENT).single().getBooleanExtra(SipActions.EXTRA_VALUE, false))
        call.hangUpCall()
        assertEquals(PJSIP_INV_STATE_DISCONNECTED, call.callState)
        assertTrue(service.getCalls()!!.isEmpty())
        assertNull(shadowOf(service).lastForegroundNotification)
        // The stop with no calls left is delayed on the worker thread: only after five simulated
        // seconds has the service stopped itself.
        shadowOf(worker.looper).idleFor(Duration.ofSeconds(5))
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun bluetoothToggleMovesCallAudioAndBroadcastsTheState() {
        start()
        val audio = service.getSystemService(AudioManager::class.java)
        // -1 while no Bluetooth SCO output device exists.
        assertEquals(-1, service.getBluetoothState())
        shadowOf(audio).addOutputDevice(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BLUETOOTH_SCO).build(), false)
        service.toggleBluetooth(service)
        service.toggleBluetooth(service)
        // Each toggle broadcasts the new state: 1 for on, then 0 for off.
        assertEquals(listOf(1, 0), sent(SipActions.BLUETOOTH_EVENT).map { it.getIntExtra(SipActions.EXTRA_VALUE, 9) })
    }

    @Test
    fun networkChangesStopRestartAndReRegisterAndStopServiceStops() {
        start()
        SipPeer.register(PJSIP_SC_OK, 300)
        val change = Intent(ConnectivityManager.CONNECTIVITY_ACTION)
        // A connectivity broadcast while on Wi-Fi restarts the stack, which sends a new REGISTER
        // over TCP6.
        app.sendBroadcast(change)
        idle()
        assertEquals(PJSIP_TRANSPORT_TCP6, SipPeer.register(PJSIP_SC_OK, 300))
        network(NetworkCapabilities.TRANSPORT_CELLULAR)
        app.sendBroadcast(change)
        idle()
        // Off Wi-Fi, the library is shut down to PJSUA_STATE_NULL.
        assertEquals(pjsua_state.PJSUA_STATE_NULL, SipPeer.libraryState())
        network(NetworkCapabilities.TRANSPORT_WIFI)
        // This blocks the real worker thread, so until countDown only the main looper may be
        // idled; idling the worker now would wait on the blocked task.
        val busy = CountDownLatch(1)
        Handler(worker.looper).post { busy.await() } // the service's thread is still at work
        app.sendBroadcast(change)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(pjsua_state.PJSUA_STATE_NULL, SipPeer.libraryState()) // the start waits its turn on that thread
        busy.countDown()
        idle()
        assertEquals(PJSIP_TRANSPORT_TCP6, SipPeer.register(PJSIP_SC_OK, 300))
        // stopService arrives as an intent too, and once it is delivered the service stops itself.
        launcher.stopService(app)
        deliver()
        assertTrue(shadowOf(service).isStoppedBySelf)
    }
}
