/*
 * Runs the full-screen in-call screen: it mirrors the SIP calls held by a bound SipService and
 * merges each one with the matching call record from the calls API. onStart registers the SIP
 * event receiver, and onResume binds the service and loads users, calls, contacts and queues on an
 * IO coroutine. When the service connects, loadCalls fills the calls list, selects a call and runs
 * updateSipCalls to copy API data onto the SIP calls. The selected call, mSipCall, drives the
 * title, caller info and action buttons, and every action button works on it through
 * CallsApiManager or SipCall. Calls are added and removed under the activity monitor, the four API
 * lists each have their own ReentrantLock, and the activity finishes once its calls list becomes
 * empty.
 */
package org.pjsip.pjsip.call.view

import app.calls.TransferUsersFragment
import app.calls.TransferQueuesFragment
import app.calls.TransferDialPadFragment
import app.calls.TransferDialog
import app.calls.CallDialPadFragment
import app.calls.CallsAdapter
import android.annotation.SuppressLint
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.content.res.Configuration
import android.graphics.Color
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.os.PowerManager
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.google.android.material.snackbar.Snackbar
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.pjsip.pjsip.SipEventReceiver
import org.pjsip.pjsip.SipActions
import org.pjsip.pjsip.SipService
import org.pjsip.pjsua2.pjsip_inv_state
import se.comcenter.unified.R
import se.zalvanix.unified.MainActivity
import app.api.ApiEventSink
import app.api.ApiHelper
import app.api.CallsApiManager
import app.api.ContactApiManager
import app.api.EventListener
import app.api.QueuesApiManager
import app.api.RealtimeEventClient
import app.model.Call2
import app.model.Contact
import app.model.Queue
import app.model.User
import app.sip.call.SipCall
import app.sip.call.CallRemoteInfo

/**
 * Takes three roles: ApiEventSink receives API data (users, calls, contacts, queues),
 * EventListener receives transfer, wait and DTMF actions from the dial pad and transfer pages, and
 * SensorEventListener receives proximity readings.
 */
class CallActivity : AppCompatActivity(), ApiEventSink, EventListener, SensorEventListener {
    private val tag = SipActions.companion.getLogPrefix() + CallActivity::class.java.simpleName

    private lateinit var mCallListView: ListView
    private lateinit var mHomeButton: ImageButton
    private lateinit var mBTButton: ImageButton

    private lateinit var mMuteButton: LinearLayout
    private lateinit var mDialPadButton: LinearLayout
    private lateinit var mMuteButtonImageView: ImageView
    private lateinit var mSpeakerButton: LinearLayout
    private lateinit var mSpeakerButtonImageView: ImageView

    private lateinit var mTransferAttendedLayout: RelativeLayout
    private lateinit var mTransferAttendedCancelButton: Button
    private lateinit var mTransferAttendedConfirmButton: Button

    /**
     * SIP calls in the order shown in the call list; onCallItemClick indexes it by list position,
     * and removeCall selects its first entry when the selected call goes away.
     */
    private val calls: MutableList<SipCall> = mutableListOf()

    private lateinit var mCallsAdapter: CallsAdapter

    /**
     * Selected call; null until loadCalls, an incoming call or a state change selects one, and all
     * buttons and API actions act on it.
     */
    private var mSipCall: SipCall? = null

    private lateinit var mHangupAnswerLayout: LinearLayout

    private lateinit var mCallButtonsLayout: LinearLayout
    private lateinit var mCurrentCallTitleText: TextView
    private lateinit var mCurrentCallNameDisplay: TextView
    private lateinit var mCurrentCallNumberDisplay: TextView
    private lateinit var mHangupButton: CardView
    private lateinit var mAnswerButton: CardView

    /**
     * Set only in onServiceConnected and cleared on disconnect, so every use goes through ?. and
     * silently does nothing while unbound.
     */
    private var mSipService: SipService? = null
    /**
     * One mute state for the whole screen: toggleMute applies it to every call in calls, not just
     * the selected one.
     */
    private var mIsMuted = false

    /**
     * Non-null only while the duration timer is scheduled; startTimer checks it so repeated
     * CONFIRMED updates do not stack timers.
     */
    private var mTimer: Timer? = null

    private lateinit var preferences: SharedPreferences

    private lateinit var mContactApiManager: ContactApiManager
    private lateinit var mCallsApiManager: CallsApiManager
    private lateinit var mQueuesApiManager: QueuesApiManager

    private lateinit var apiHelper: ApiHelper

    /**
     * Each lock guards the list of the same name declared below it; the API callbacks take these
     * locks before replacing or editing a list.
     */
    private val apiCallsLock = ReentrantLock()
    private val usersLock = ReentrantLock()
    private val contactsLock = ReentrantLock()
    private val queuesLock = ReentrantLock()

    private val apiCalls: MutableList<Call2> = mutableListOf()
    /**
     * The users and queues list objects are handed to the transfer fragments in initTransferPages,
     * so they are cleared and refilled in place rather than replaced.
     */
    private val users: MutableList<User> = mutableListOf()
    private val contacts: MutableList<Contact> = mutableListOf()
    private val queues: MutableList<Queue> = mutableListOf()

    private var mEventClient: RealtimeEventClient? = null

    private lateinit var mToggleHoldButton: LinearLayout
    private lateinit var mToggleHoldImageView: ImageView
    private lateinit var mToggleHoldTextView: TextView

    private lateinit var mRecordButton: LinearLayout
    private lateinit var mRecordImageView: ImageView
    private lateinit var mRecordTextView: TextView

    private lateinit var mTransferButton: LinearLayout

    /**
     * Created on the first transfer click and reused; it is dismissed on pause, on stop and before
     * any transfer action runs.
     */
    private var mTransferDialog: TransferDialog? = null

    /**
     * Read by setBTButton: -1 hides the button, 1 shows the blue icon, and any other value shows
     * the gray disabled icon; loadCalls sets -1 when no service is bound.
     */
    private var mBluetoothState = 0

    /**
     * Pages in order: users, queues, dial pad; the API callbacks find the users and queues pages
     * by type to push fresh data.
     */
    private var mTransferPages: MutableList<Fragment> = mutableListOf()

    private lateinit var mSensorManager: SensorManager
    /**
     * Proximity wake lock that turns the screen off while the phone is held to the ear; only
     * setProximityLock and onPause acquire or release it.
     */
    private lateinit var mProximityWakeLock: PowerManager.WakeLock

    /**
     * Receives events from the SIP layer and turns them into list and UI changes; registered in
     * onStart and unregistered in onStop and onDestroy.
     */
    private val sipServiceListener: SipEventReceiver = object : SipEventReceiver() {
        override fun onIncomingCall(callId: Int) {
            // The service looks up the call by id; if no service is bound or the id is unknown,
            // call is null and the event is ignored.
            val call = mSipService?.getCall(callId)

            Log.i(tag, "onIncomingCall ${call?.getId()}")

            call?.let { s ->
                addCall(s)

                // A new call becomes the selected call only when none is selected yet, so a second
                // incoming call does not take over the screen.
                if (mSipCall == null) {
                    s.setSelected(true)
                    mSipCall = s
                    updateCallUI(mSipCall)
                }
            }
        }

        override fun onCallMediaStateChanged(callId: Int) {
        }

        override fun onSpeakerChanged(speakerOn: Boolean) {
            setSpeakerButton(speakerOn)
        }

        override fun onCallStateChanged(callId: Int) {
            handleCallState(callId)
        }

        // Stores the state first because setBTButton reads the field rather than taking a
        // parameter.
        override fun onBluetoothStateChanged(state: Int) {
            mBluetoothState = state
            setBTButton()
        }
    }

    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            Log.i(tag, "onServiceConnected")

            // as? yields null for any other binder type, which leaves mSipService null and makes
            // loadCalls find no calls and finish.
            val binder: SipService.LocalBinder? = service as? SipService.LocalBinder

            mSipService = binder?.getService()

            // initViews ran before the service was bound, so the speaker icon is synced again
            // here.
            setSpeakerButton(mSipService?.isSpeakerOn() ?: false)

            // Calls can only be listed once the service is available, so loading starts from here
            // instead of onCreate.
            loadCalls()
        }

        override fun onServiceDisconnected(className: ComponentName) {
            Log.i(tag, "onServiceDisconnected")

            mSipService = null
        }
    }

    //region Override methods

    override fun onCreate(savedInstanceState: Bundle?) {
        Log.i(tag, "onCreate")

        super.onCreate(savedInstanceState)

        // The same preferences object is handed to the event client and to ApiHelper, so both read
        // their settings from this file.
        preferences = getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)

        mEventClient = RealtimeEventClient.factory.getOrCreate(preferences)

        // Must run before onResume, which uses apiHelper and the three managers on its IO
        // coroutine.
        initApi()

        // From API 27 the activity itself can show over the lock screen and wake the screen; older
        // versions need the window flags instead.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            val windowFlags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
                    WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD or
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            window.addFlags(windowFlags)
        }

        setContentView(R.layout.call_activity)

        initViews()

        // Immersive mode is applied only on first creation; after recreation onWindowFocusChanged
        // applies it again once the window gains focus.
        if (savedInstanceState == null) {
            hideSystemUI()
        }

        // Runs after the users and queues lists exist so the fragments get the same list instances
        // the API callbacks refill.
        initTransferPages()

        mSensorManager = getSystemService(Context.SENSOR_SERVICE) as SensorManager
        // localClassName serves as the wake lock tag; this lock only turns the screen off while
        // the proximity sensor reports near.
        mProximityWakeLock = (getSystemService(Context.POWER_SERVICE) as PowerManager)
            .newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, localClassName)
    }

    @SuppressLint("NewApi")
    override fun onDestroy() {
        Log.i(tag, "onDestroy")

        // Also done in onStop; it is repeated here in case the activity is destroyed without
        // stopping first.
        sipServiceListener.unregister(this)

        unbindSipService()

        stopTimer()

        // The flags were only added on versions below API 27 in onCreate, so only those versions
        // clear them.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O_MR1) {
            val windowFlags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
                    WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD or
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            window.clearFlags(windowFlags)
        }

        showSystemUI()

        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()

        // The realtime connection only lives between onResume and onPause; onResume connects it
        // again.
        mEventClient?.disconnect()
        mTransferDialog?.dismiss()

        // Unregistering stops proximity readings, and the held wake lock is released so the screen
        // is not left off while the activity is in the background.
        mSensorManager.unregisterListener(this)

        if (mProximityWakeLock.isHeld) {
            mProximityWakeLock.release()
        }
    }

    override fun onResume() {
        super.onResume()

        // Does nothing if the service is already bound; otherwise the connection callback later
        // runs loadCalls.
        bindSipService()

        // The loads run one after another on an IO coroutine and only when apiHelper reports a
        // login; the event listener is set only after the client is connected.
        GlobalScope.launch(Dispatchers.IO) {
            if (apiHelper.isLoggedIn()) {
                mContactApiManager.loadUsers()
                mCallsApiManager.loadCalls()
                mContactApiManager.loadContacts()
                mQueuesApiManager.loadQueues()

                mEventClient?.connect()
                mEventClient?.setEventListener(this@CallActivity)
            }
        }

        mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY)?.let {
            // last argument is the maximum report latency in microseconds
            mSensorManager.registerListener(this, it, SensorManager.SENSOR_DELAY_NORMAL, 2)
        }
    }

    override fun onStart() {
        super.onStart()

        // Paired with the unregister in onStop so SIP events reach this screen only while it is
        // started.
        sipServiceListener.register(this)
    }

    override fun onStop() {
        super.onStop()

        sipServiceListener.unregister(this)

        mTransferDialog?.dismiss()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
    }

    /**
     * Regaining focus (for example after the transfer dialog closes) hides the system bars again.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            hideSystemUI()
        }
    }

    //endregion

    //region EventListener

    override fun transferCallAttended(number: String) {
        // The dialog is dismissed first so the user sees the result on the main screen.
        mTransferDialog?.dismiss()

        GlobalScope.launch(Dispatchers.IO) {
            // The first argument is true for an attended transfer and false in transferCallDirect;
            // with no selected call an empty call id is sent.
            val success: Boolean = mCallsApiManager.transferCall(true, mSipCall?.getApiCallId() ?: "", number)
            if (!success) {
                showError(getString(R.string.transfer_call_failed), mTransferButton)
            }
        }
    }

    override fun transferCallDirect(number: String) {
        mTransferDialog?.dismiss()

        GlobalScope.launch(Dispatchers.IO) {
            val success: Boolean = mCallsApiManager.transferCall(false, mSipCall?.getApiCallId() ?: "", number)
            if (!success) {
                showError(getString(R.string.transfer_call_failed), mTransferButton)
            }
        }
    }

    /**
     * Dismisses the transfer dialog, then asks the API to put the selected call on wait for the
     * given user, showing an error snackbar if the request fails.
     */
    override fun putCallOnWait(userId: String) {
        mTransferDialog?.dismiss()

        GlobalScope.launch(Dispatchers.IO) {
            val success: Boolean = mCallsApiManager.putCallOnWait(mSipCall?.getApiCallId() ?: "", userId)
            if (!success) {
                showError(getString(R.string.put_call_on_wait_failed), mTransferButton)
            }
        }
    }

    /**
     * Sends the digit through the calls API rather than the SIP stack, and ignores the result.
     */
    override fun sendDtmf(digit: String) {
        GlobalScope.launch(Dispatchers.IO) {
            mCallsApiManager.sendDtmf(mSipCall?.getApiCallId() ?: "", digit)
        }
    }

    override fun onSensorChanged(event: SensorEvent?) {
        Log.i(tag, "onSensorChanged ${event?.sensor?.type} - ${event?.values}")

        if (event?.sensor?.type == Sensor.TYPE_PROXIMITY) {
            // A reading of 0 means near and acquires the wake lock; values are truncated, so 0.4
            // also counts as near, while 5.0 releases the lock.
            setProximityLock(event.values != null && event.values[0].toInt() == 0)
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
    }

    //endregion

    //region ApiEventSink

    override fun onCallsUpdated(list: MutableList<Call2>) {
        // Realtime call updates use the same path as a full load, replacing apiCalls and
        // re-merging them into the SIP calls.
        onCallsLoaded(list)
    }

    /**
     * Replaces the users in place under usersLock; the users page is refreshed in the finally
     * block after unlocking, so it runs even if the copy throws.
     */
    override fun onUsersLoaded(list: MutableList<User>) {
        try {
            usersLock.lock()

            users.clear()
            users.addAll(list)
        } finally {
            usersLock.unlock()

            (mTransferPages.firstOrNull { it is TransferUsersFragment } as? TransferUsersFragment)?.updateUsers(users)
        }
    }

    /**
     * Only a queue already in queues is updated, by copying its callers and members; an unknown
     * queue id changes nothing, though the page is still refreshed.
     */
    override fun onQueueUpdated(queue: Queue) {
        try {
            queuesLock.lock()

            val queueToEdit = queues.find { it.getId() == queue.getId() }
            queueToEdit?.let {
                it.setCallers(queue.getCallers())
                it.setMembers(queue.getMembers())
            }
        } finally {
            queuesLock.unlock()

            (mTransferPages.firstOrNull { it is TransferQueuesFragment } as? TransferQueuesFragment)?.updateQueues(queues)
        }
    }

    /**
     * Contacts are not shown on any transfer page; updateSipCalls uses them as a fallback source
     * of caller names.
     */
    override fun onContactsLoaded(list: MutableList<Contact>) {
        try {
            contactsLock.lock()

            contacts.clear()
            contacts.addAll(list)
        } finally {
            contactsLock.unlock()
        }
    }

    override fun onQueuesLoaded(list: MutableList<Queue>) {
        try {
            queuesLock.lock()

            queues.clear()
            queues.addAll(list)
        } finally {
            queuesLock.unlock()

            (mTransferPages.firstOrNull { it is TransferQueuesFragment } as? TransferQueuesFragment)?.updateQueues(queues)
        }
    }

    /**
     * Only the first user with a matching id gets the new status; an unknown id changes nothing
     * but still refreshes the users page.
     */
    override fun onUserStatusChanged(userId: String, status: String) {
        try {
            usersLock.lock()

            users.firstOrNull { it.getUserId() == userId }?.setStatus(status)
        } finally {
            usersLock.unlock()

            (mTransferPages.firstOrNull { it is TransferUsersFragment } as? TransferUsersFragment)?.updateUsers(users)
        }
    }

    /**
     * updateSipCalls runs while apiCallsLock is held, because it iterates apiCalls.
     */
    override fun onCallsLoaded(list: MutableList<Call2>) {
        try {
            apiCallsLock.lock()

            apiCalls.clear()
            apiCalls.addAll(list)

            updateSipCalls()
        } finally {
            apiCallsLock.unlock()
        }
    }

    //endregion

    fun View.setClickHandler(handler: (View) -> Unit) {
        setOnClickListener { handler(it) }
    }

    @SuppressLint("NewApi")
    private fun hideSystemUI() {
        val decorView  = window.decorView
        decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE or
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
    }

    @SuppressLint("NewApi")
    private fun showSystemUI() {
        val decorView  = window.decorView

        decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
    }

    /**
     * Shows a short red snackbar anchored to the given view, with a 14sp message and an error icon
     * drawn left of the text.
     */
    private fun showError(message: String, view: View) {
        val snackbar = Snackbar.make(view, message, Snackbar.LENGTH_SHORT)

        val snackBarView: View = snackbar.view

        (snackBarView.findViewById<View>(R.id.snackbar_text) as TextView).run {
            textSize = 14F
            setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_error_outline_white_24dp, 0, 0, 0)
            compoundDrawablePadding = 16
        }

        snackbar.setTextColor(Color.WHITE)
        snackbar.setBackgroundTint(ContextCompat.getColor(this, R.color.dark_red))

        snackbar.show()
    }


    //region Timer

    private fun startTimer() {
        if (mTimer == null) {
            mTimer = Timer()
            // Runs on the timer thread at once and then every 1000 ms; updateCallDuration posts
            // its text to the UI thread itself.
            mTimer?.scheduleAtFixedRate(object : TimerTask() {
                override fun run() {
                    updateCallDuration()
                }
            },
            0,
            1000
            )
        }
    }

    private fun stopTimer() {
        // The timer is dropped after cancelling because a cancelled Timer cannot be scheduled
        // again; startTimer creates a new one.
        mTimer?.cancel()
        mTimer = null
    }

    //endregion

    private fun toggleBluetooth() {
        mSipService?.toggleBluetooth(this)
    }

    /**
     * Every call gets the inverse of the current flag before it is flipped: with mIsMuted false,
     * each call gets muteCall(true) and the flag becomes true.
     */
    private fun toggleMute() {
        calls.forEach {
            it.muteCall(!mIsMuted)
        }

        mIsMuted = !mIsMuted

        setMuteButton()
    }

    /**
     * The service is started as well as bound, so by Android rules it keeps running after this
     * activity unbinds.
     */
    private fun bindSipService() {
        if (mSipService == null) {
            val intent: Intent? = Intent(this, SipService::class.java)

            startService(intent)

            try {
                intent?.let {
                    bindService(it, serviceConnection, Context.BIND_AUTO_CREATE)
                }
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Confirms (true) or cancels (false) a pending attended transfer of the selected call; the
     * error message depends on which of the two was requested.
     */
    private fun confirmOrCancelAttended(confirm: Boolean) {
        GlobalScope.launch(Dispatchers.IO) {
            val success: Boolean = mCallsApiManager.confirmOrCancelAttended(confirm, mSipCall?.getApiCallId() ?: "")
            if (!success) {
                showError(getString(if (confirm) R.string.transfer_call_failed else R.string.attended_transfer_cancel_failed), mTransferButton)
            }
        }
    }

    private fun unbindSipService() {
        // Only unbinds while a service is held; after onServiceDisconnected the field is null and
        // this does nothing.
        if (mSipService != null) {
            try {
                unbindService(serviceConnection)
            } catch(e: Exception) {
            }
        }
    }

    /**
     * Shows elapsed time since the selected call connected, dropping the hours when zero: 3725 s
     * gives 1 h, 2 min, 5 s and "01:02:05", while 65 s gives "01:05".
     */
    private fun updateCallDuration() {
        val cs = System.currentTimeMillis()
        // With no selected call the start time falls back to now, so the elapsed time is 0 and the
        // title shows "00:00".
        val ce = TimeUnit.MILLISECONDS.toSeconds(cs - (mSipCall?.getConnectTime() ?: cs))
        val hours = ce / 3600
        val minutes = (ce % 3600) / 60
        val seconds = ce % 60

        val time = StringBuilder()
        if (hours > 0) {
            if (hours < 10) {
                time.append("0")
            }
            time.append("$hours:")
        }

        if (minutes < 10) {
            time.append("0")
        }
        time.append("$minutes:")

        if (seconds < 10) {
            time.append("0$seconds")
        } else {
            time.append("$seconds")
        }

        runOnUiThread {
            mCurrentCallTitleText.text = time.toString()
        }
    }

    /**
     * Maps the call state to a screen layout: CONFIRMED shows the active call, CALLING the
     * outgoing call, INCOMING the answer button, and DISCONNECTED or NULL removes the call; other
     * states leave the UI as it is.
     */
    private fun updateCallUI(call: SipCall?) {
        call?.let { c ->
            when (c.getCallState()) {
                pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED -> {
                    setActiveCallUI()
                }

                pjsip_inv_state.PJSIP_INV_STATE_CALLING -> {
                    setOutgoingCallUI()
                }

                pjsip_inv_state.PJSIP_INV_STATE_INCOMING -> {
                    setIncomingCallUI()
                }

                pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED, pjsip_inv_state.PJSIP_INV_STATE_NULL -> {
                    removeCall(c)
                }

                else -> {
                }
            }
        }
    }

    @Synchronized
    private fun addCall(call: SipCall?) {
        // Duplicates are detected by call id, so a second event for the same call does not add a
        // second list row.
        if (call != null && !calls.any { it.getId() == call.getId() }) {
            calls.add(call)

            mCallsAdapter.updateCalls(calls.toList())
        }
    }

    @Synchronized
    private fun removeCall(call: SipCall?) {
        // Matches by id; a null call never matches, so the method returns without changes.
        val index = calls.indexOfFirst { call != null && it.getId() == call.getId() }
        if (index == -1) return

        calls.removeAt(index)

        // Removing the last call closes the screen; otherwise, if the removed call was selected,
        // the first remaining call is selected and its UI shown.
        if (calls.isEmpty()) {
            finish()
        } else {
            if (mSipCall?.getId() == call?.getId()) {
                calls.first().setSelected(true)

                mSipCall = calls.first()

                updateCallUI(mSipCall)
            }

            mCallsAdapter.updateCalls(calls.toList())
        }
    }

    /**
     * Rebuilds calls from the service's list each time the service connects. With no calls the
     * activity finishes before touching the adapter; otherwise the first call is selected only if
     * none was selected, and the mute and Bluetooth states are read from it and the service.
     */
    private fun loadCalls() {
        calls.clear()

        calls.addAll(mSipService?.getCalls() ?: emptyList())

        if (mSipCall == null && calls.isNotEmpty()) {
            val validCall = calls.first()

            mSipCall = validCall

            updateCallUI(validCall)

            mIsMuted = validCall.isMicMuted()

            setMuteButton()

            mBluetoothState = mSipService?.getBluetoothState() ?: -1

            setBTButton()
        } else if (calls.isEmpty()) {
            finish()

            return
        }

        mCallsAdapter.updateCalls(calls.toList())

        // apiCalls may already hold API data loaded before the service connected, so it is merged
        // here under its lock.
        try {
            apiCallsLock.lock()

            updateSipCalls()
        } finally {
            apiCallsLock.unlock()
        }
    }

    //region Real-time Calls handling

    @Synchronized
    private fun handleCallState(callId: Int) {
        // The work runs on an IO coroutine that synchronizes on the activity, so it cannot
        // interleave with addCall or removeCall; an id not in calls is ignored.
        GlobalScope.launch(Dispatchers.IO) {
            synchronized(this@CallActivity) {
                val call = calls.firstOrNull{ it.getId() == callId } ?: return@synchronized

                Log.i(tag, "onCallState ${call.getId()} - ${call.getCallState()}")

                when (call.getCallState()) {
                    // A call that ended stops any ringing and is removed; returning skips the UI
                    // update below, since removeCall already selects a new call or finishes.
                    pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED, pjsip_inv_state.PJSIP_INV_STATE_NULL -> {
                        mSipService?.stopRingAndVibrate()

                        removeCall(call)

                        return@synchronized
                    }
                    pjsip_inv_state.PJSIP_INV_STATE_INCOMING -> {
                        mSipService?.notifyIncomingCall()
                    }
                    pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED -> {
                        mSipService?.stopRingAndVibrate()
                    }
                    else -> {
                    }
                }

                // Only the selected call's state is shown; a state change for an unselected call
                // updates just its list row, unless no call is selected yet, in which case this
                // call becomes selected.
                if (mSipCall != null && call.getId() == mSipCall?.getId()) {
                    updateCallUI(call)
                } else if (mSipCall == null) {
                    call.setSelected(true)

                    mSipCall = call

                    updateCallUI(mSipCall)
                }

                mCallsAdapter.updateCalls(calls.toList())
            }
        }
    }

    /**
     * Puts every other call not already on hold on hold through the API, using each call's API
     * call id; the results are not checked.
     */
    private fun holdOtherCalls() {
        GlobalScope.launch(Dispatchers.IO) {
            calls.forEach {
                if (!it.isHold() && it.getId() != mSipCall?.getId()) {
                    mCallsApiManager.setHold(true, it.getApiCallId())
                }
            }
        }
    }

    /**
     * Launched on the main thread because state changes arrive from IO coroutines; the action
     * buttons stay invisible until the call has an API call id, since every button action needs
     * that id.
     */
    @Synchronized
    private fun setActiveCallUI() {
        GlobalScope.launch(Dispatchers.Main) {
            mCurrentCallTitleText.visibility = View.VISIBLE

            updateCallerInfo()

            mHangupButton.visibility = View.VISIBLE
            mAnswerButton.visibility = View.GONE

            startTimer()

            if (mSipCall?.getApiCallId().isNullOrEmpty()) {
                mCallButtonsLayout.visibility = View.INVISIBLE
            } else {
                mCallButtonsLayout.visibility = View.VISIBLE

                // The attended-transfer confirm and cancel bar is visible only while the selected
                // call is marked as an attended transfer.
                mTransferAttendedLayout.visibility = if (mSipCall?.isAttendedTransfer() == true) View.VISIBLE else View.GONE

                setHoldButton()

                setRecordButton()
            }
        }
    }

    private fun setRecordButton() {
        // Recording counts only when both the flag is set and a recording id exists, matching how
        // updateSipCalls sets the two together.
        val isRecording = mSipCall?.isRecording() == true && !mSipCall?.getRecordingId().isNullOrEmpty()

        mRecordImageView.setImageDrawable(ContextCompat.getDrawable(this, if (isRecording) R.drawable.ic_stop_white_24dp else R.drawable.ic_fiber_manual_record_red_24dp))
        mRecordTextView.text = getString(if (isRecording) R.string.record_stop else R.string.record_start)
    }

    private fun setSpeakerButton(speakerOn: Boolean) {
        GlobalScope.launch(Dispatchers.Main) {
            mSpeakerButtonImageView.isSelected = speakerOn
        }
    }

    private fun onHangupClick(view: View?) {
        // A missing call is treated as disconnected, which goes to hangUpCall on a null call and
        // so does nothing.
        val state = mSipCall?.getCallState() ?: pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED
        // Declining an incoming call, and hanging up in any other state.
        if (state == pjsip_inv_state.PJSIP_INV_STATE_INCOMING) {
            mSipCall?.declineCall()
        } else {
            mSipCall?.hangUpCall()
        }
    }

    @Synchronized
    private fun setIncomingCallUI() {
        // Stopped here because the title shows a label instead of a duration for incoming calls.
        stopTimer()

        GlobalScope.launch(Dispatchers.Main) {
            mCurrentCallTitleText.text = getString(R.string.incoming_call)

            mCurrentCallTitleText.visibility = View.VISIBLE

            updateCallerInfo()

            mHangupButton.visibility = View.VISIBLE
            mAnswerButton.visibility = View.VISIBLE

            mCallButtonsLayout.visibility = View.INVISIBLE
        }
    }

    private fun onAnswerClick(view: View?) {
        // Answer only acts on a call still in INCOMING; after accepting, the other calls are put
        // on hold through the API.
        val state = mSipCall?.getCallState() ?: pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED

        if (state == pjsip_inv_state.PJSIP_INV_STATE_INCOMING) {
            mSipCall?.acceptCall()

            holdOtherCalls()
        }
    }

    private fun toggleHold() {
        GlobalScope.launch(Dispatchers.IO) {
            // hold is true when the call is currently not on hold, so one button both holds and
            // resumes.
            val hold = mSipCall?.isHold() == false

            val success: Boolean = mCallsApiManager.setHold(hold, mSipCall?.getApiCallId() ?: "")
            if (!success) {
                showError(getString(if (mSipCall?.isHold() == false) R.string.hold_call_failed_message else R.string.unhold_call_failed_message), mRecordButton)
            }
        }
    }

    @Synchronized
    private fun setOutgoingCallUI() {
        // The duration timer is stopped so it does not overwrite the "calling" label.
        stopTimer()

        GlobalScope.launch(Dispatchers.Main) {
            mCurrentCallTitleText.text = getString(R.string.calling)

            mCurrentCallTitleText.visibility = View.VISIBLE

            updateCallerInfo()

            mHangupButton.visibility = View.VISIBLE
            mAnswerButton.visibility = View.GONE

            mCallButtonsLayout.visibility = View.INVISIBLE
        }
    }

    /**
     * Positions beyond the list size are ignored. Tapping the already-selected call does nothing;
     * tapping another call deselects the old one and selects and shows the new one.
     */
    private fun onCallItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        if (position <= (calls.size - 1)) {
            val selectedCall = calls[position]

            if (mSipCall == null || mSipCall!!.getId() == selectedCall.getId()) {
                if (mSipCall != null) {
                    return
                }

                selectedCall.setSelected(true)

                mSipCall = selectedCall

                updateCallUI(selectedCall)
            } else {
                mSipCall?.setSelected(false)

                selectedCall.setSelected(true)

                mSipCall = selectedCall

                updateCallUI(selectedCall)
            }

            mCallsAdapter.updateCalls(calls.toList())
        }
    }

    private fun onCancelAttendedClick(view: View?) {
        confirmOrCancelAttended(false)
    }

    private fun onConfirmAttendedClick(view: View?) {
        confirmOrCancelAttended(true)
    }

    private fun onTransferClick(view: View?) {
        showTransferDialog()
    }

    private fun onHoldClick(view: View?) {
        toggleHold()
    }

    private fun onRecordClick(view: View?) {
        startStopRecording()
    }

    private fun showTransferDialog() {
        // The pages list is passed in once, so later API updates reach the same fragments the
        // dialog shows.
        if (mTransferDialog == null) {
            mTransferDialog = TransferDialog(mTransferPages)
        }

        mTransferDialog?.show(supportFragmentManager, "TransferDialog")
    }

    /**
     * Acquiring and releasing are guarded by isHeld, so repeated readings of the same value do not
     * acquire or release the lock twice.
     */
    private fun setProximityLock(isLocked: Boolean) {
        if (isLocked) {
            if (!mProximityWakeLock.isHeld) {
                mProximityWakeLock.acquire()
            }
        } else {
            if (mProximityWakeLock.isHeld) {
                mProximityWakeLock.release()
            }
        }
    }

    private fun startStopRecording() {
        GlobalScope.launch(Dispatchers.IO) {
            // A selected call not recording starts a recording by call id; otherwise stopping uses
            // the recording id, with an empty id when none is stored.
            if (mSipCall?.isRecording() == false) {
                val success: Boolean = mCallsApiManager.startRecording(mSipCall?.getApiCallId() ?: "")
                if (!success) {
                    showError(getString(R.string.record_start_failed_message), mRecordButton)
                }
            } else {
                val success: Boolean = mCallsApiManager.stopRecording(mSipCall?.getRecordingId() ?: "")
                if (!success) {
                    showError(getString(R.string.record_stop_failed_message), mRecordButton)
                }
            }
        }
    }

    //endregion

    //region View init and data manipulation

    private fun initViews() {
        // Looks up every view and wires the click handlers; it must run after setContentView, and
        // the lateinit view fields are used only after this.
        mCallListView = findViewById(R.id.callActivityCallsListView)
        mHomeButton = findViewById(R.id.callActivityHomeButton)
        mBTButton = findViewById(R.id.callActivityBTButton)

        mMuteButton = findViewById(R.id.callActivityMicButton)
        mDialPadButton = findViewById(R.id.dialPadLinearLayout)
        mMuteButtonImageView = findViewById(R.id.callActivityMicButtonImageView)
        mSpeakerButton = findViewById(R.id.callActivitySpeakerButtonLayout)
        mSpeakerButtonImageView = findViewById(R.id.callActivitySpeakerButtonLayoutImageView)

        mCallButtonsLayout = findViewById(R.id.call_buttons_layout)

        mCurrentCallNameDisplay = findViewById(R.id.currentCallNameText)
        mCurrentCallNumberDisplay = findViewById(R.id.currentCallNumberText)

        mHangupAnswerLayout = findViewById(R.id.hangupAnswerLayout)
        mCurrentCallTitleText = findViewById(R.id.callViewTitleText)
        mHangupButton = findViewById(R.id.hangupCardView)
        mAnswerButton = findViewById(R.id.answerCardView)

        mDialPadButton.let {
            it.setClickHandler { showDialPad() }
        }

        mTransferAttendedLayout = findViewById(R.id.attended_transfer_view)
        mTransferAttendedCancelButton = findViewById(R.id.attended_cancel_button)
        mTransferAttendedCancelButton.setOnClickListener { onCancelAttendedClick(it) }

        mTransferAttendedConfirmButton = findViewById(R.id.attended_confirm_button)
        mTransferAttendedConfirmButton.setOnClickListener { onConfirmAttendedClick(it) }

        mTransferButton = findViewById(R.id.transferCallLinearLayout)
        mTransferButton.setOnClickListener { onTransferClick(it) }

        mToggleHoldButton = findViewById(R.id.holdCallLinearLayout)
        mToggleHoldButton.setOnClickListener { onHoldClick(it) }

        mToggleHoldImageView = findViewById(R.id.holdCallImageView)
        mToggleHoldTextView = findViewById(R.id.holdCallTextView)

        mRecordButton = findViewById(R.id.recordCallLinearLayout)
        mRecordButton.setOnClickListener { onRecordClick(it) }

        mRecordImageView = findViewById(R.id.recordCallImageView)
        mRecordTextView = findViewById(R.id.recordCallTextView)

        mHomeButton.let {
            it.setClickHandler { openMainActivity() }
        }

        mBTButton.let {
            it.setClickHandler { toggleBluetooth() }
        }

        mMuteButton.let {
            it.setClickHandler { toggleMute() }
        }

        mSpeakerButton.let {
            it.setClickHandler { mSipService?.toggleSpeaker() }
        }

        // Usually runs before the service is bound, so the icon starts unselected until
        // onServiceConnected syncs it.
        setSpeakerButton(mSipService?.isSpeakerOn() ?: false)

        mHangupButton.setOnClickListener { onHangupClick(it) }
        mAnswerButton.setOnClickListener { onAnswerClick(it) }

        // The adapter receives copies of calls from addCall, removeCall, handleCallState and
        // updateSipCalls, so it never holds the live list.
        mCallsAdapter = CallsAdapter(this)

        mCallListView.adapter = mCallsAdapter

        mCallListView.setOnItemClickListener { parent: AdapterView<*>?, view: View?, position: Int, id: Long ->
            onCallItemClick(parent, view, position, id)
        }
    }

    private fun initTransferPages() {
        // Cleared first so the list holds exactly one page of each kind if this runs again.
        mTransferPages.clear()
        mTransferPages.add(TransferUsersFragment(users, this))
        mTransferPages.add(TransferQueuesFragment(queues, this))
        mTransferPages.add(TransferDialPadFragment(this))
    }

    private fun initApi() {
        // The helper is fetched or created with the host name and preferences; the three managers
        // share it.
        apiHelper = ApiHelper.getOrCreate(this, "api.service.example", preferences)
        mContactApiManager = ContactApiManager(this, apiHelper)
        mCallsApiManager = CallsApiManager(this, apiHelper)
        mQueuesApiManager = QueuesApiManager(this, apiHelper)
    }

    private fun openMainActivity() {
        val intent: Intent = Intent(this, MainActivity::class.java)
        // Brings an existing main activity to the front instead of stacking a new one; this call
        // screen stays in the back stack.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP

        startActivity(intent)
    }

    /**
     * A new dial pad fragment is created on each click and gets this activity as its
     * EventListener, so digits reach sendDtmf.
     */
    private fun showDialPad() {
        CallDialPadFragment(this).show(supportFragmentManager, CallDialPadFragment::class.java.simpleName)
    }

    @Synchronized
    private fun setBTButton() {
        // Called from the SIP receiver and from loadCalls; the views are changed on the main
        // thread.
        Log.i(tag, "setBTButton: $mBluetoothState")

        GlobalScope.launch(Dispatchers.Main) {
            when (mBluetoothState) {
                -1 -> {
                    mBTButton.visibility = View.GONE
                }
                1 -> {
                    mBTButton.setImageDrawable(ContextCompat.getDrawable(this@CallActivity, R.drawable.ic_bluetooth_blue_24dp))
                    mBTButton.visibility = View.VISIBLE
                }
                else -> {
                    mBTButton.setImageDrawable(ContextCompat.getDrawable(this@CallActivity, R.drawable.ic_bluetooth_disabled_gray_24dp))
                    mBTButton.visibility = View.VISIBLE
                }
            }
        }
    }

    private fun setMuteButton() {
        GlobalScope.launch(Dispatchers.Main) {
            mMuteButtonImageView.setImageDrawable(ContextCompat.getDrawable(this@CallActivity, if (mIsMuted) R.drawable.ic_mic_off_white_24dp else R.drawable.ic_mic_white_24dp))
        }
    }

    private fun setHoldButton() {
        // Shows the play icon and "resume" while the call is on hold, and the pause icon
        // otherwise.
        mToggleHoldImageView.setImageDrawable(ContextCompat.getDrawable(this, if (mSipCall?.isHold() == true) R.drawable.ic_play_arrow_white_24dp else R.drawable.ic_pause_white_24dp))
        mToggleHoldTextView.text = getString(if (mSipCall?.isHold() == true) R.string.resume else R.string.pause_call)
    }

    private fun updateCallerInfo() {
        // Needs both a selected call and its remote info; without either the caller fields keep
        // their old text.
        val curCall = mSipCall ?: return
        val nameNumberContact = curCall.getRemoteInfo() ?: return

        // During an attended transfer with a known target name, only that name is shown and the
        // number line is hidden.
        if (mSipCall?.isAttendedTransfer() == true && !mSipCall?.getTransferName().isNullOrEmpty()) {
            mCurrentCallNumberDisplay.visibility = View.GONE

            mCurrentCallNameDisplay.text = mSipCall?.getTransferName() ?: (CallRemoteInfo.Companion).unknown
            return
        }

        val displayName = nameNumberContact.getDisplayName()
        val contactNumber = nameNumberContact.getUserPart()

        // A name equal to the number, ignoring case, is not shown twice: a remote info with
        // display name "Alice" and user part "1234" shows both, while "1234" and "1234" shows only
        // the number.
        if (displayName.isNotEmpty() && !displayName.equals(contactNumber, true)) {
            mCurrentCallNumberDisplay.text = contactNumber

            mCurrentCallNumberDisplay.visibility = View.VISIBLE

            mCurrentCallNameDisplay.text = displayName

        } else {
            mCurrentCallNumberDisplay.visibility = View.GONE

            mCurrentCallNameDisplay.text = contactNumber
        }
    }

    /**
     * Copies API call data onto the matching SIP calls: API call id, SIP id, hold, recording,
     * attended transfer and caller name and number. Callers must hold apiCallsLock. Records with
     * an empty call id or no matching SIP call are skipped.
     */
    private fun updateSipCalls() {
        apiCalls.forEach { callMessage ->
            if (callMessage.getCallId().isEmpty()) return@forEach

            // A SIP call matches when its local id equals the record's SIP call id or its SIP id
            // equals the record's SIP id, and in both cases its account user name equals the
            // record's username.
            val call = calls.firstOrNull {
                (it.getId() == callMessage.getSipCallId() || (it.getSipId() == callMessage.getSipId())) && (it.getAccount().getAccountData().getUserName() == callMessage.getUsername())
            } ?: return@forEach

            call.setApiCallId(callMessage.getCallId())
            call.setSipId(callMessage.getSipId())
            call.setHold(callMessage.isOnHold())

            // Recording is set only with a non-empty recording id; any other case clears both, so
            // setRecordButton never sees a flag without an id.
            if (callMessage.isRecording() && callMessage.getRecordingId().isNotEmpty()) {
                call.setRecording(true)
                call.setRecordingId(callMessage.getRecordingId())
            } else {
                call.setRecording(false)
                call.setRecordingId("")
            }

            if (callMessage.isAttendedTransfer()) {
                call.setAttendedTransfer(true)
                call.setTransferName(callMessage.getTransferName())
            } else {
                call.setAttendedTransfer(false)
                call.setTransferName("")
            }

            if (callMessage.getCallerName().isNotEmpty()) {
                call.getRemoteInfo()?.setDisplayName(callMessage.getFormattedCallerName())
            }

            if (callMessage.getCallerNumber().isNotEmpty()) {
                call.getRemoteInfo()?.setUserPart(callMessage.getFormattedCallerNumber())
            }

            // fall back to the user or contact name when the caller has no display name
            if (call.getRemoteInfo()?.getDisplayName()?.isEmpty() == true && callMessage.getUserIds().isNotEmpty()) {
                // Users are checked first by the first user id of the record, then contacts; a
                // user's name is built as first and last name joined with a space.
                val contact = users.firstOrNull { it.getUserId() == callMessage.getUserIds().first() }
                if (contact == null) {
                    contacts.firstOrNull { it.getId() == callMessage.getUserIds().first() }?.let {
                        call.getRemoteInfo()?.setDisplayName(it.getName())
                    }
                } else {
                    call.getRemoteInfo()?.setDisplayName("${contact.getFirstName()} ${contact.getLastName()}")
                }
            }

            // The selected call's screen is redrawn only when it is CONFIRMED, so hold, record and
            // transfer changes from the API appear on its buttons at once.
            if (call.getCallState() == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED && (mSipCall != null && call.getId() == mSipCall?.getId())) {
                mSipCall = call

                GlobalScope.launch(Dispatchers.Main) {
                    setActiveCallUI()
                }
            }
        }

        // The list is refreshed once after all records are merged, on the main thread, using a
        // copy of calls.
        GlobalScope.launch(Dispatchers.Main) {
            mCallsAdapter.updateCalls(calls.toList())
        }
    }

    //endregion
}
