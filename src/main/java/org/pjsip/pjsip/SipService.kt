/*
 * Runs the pjsua2 SIP stack inside an Android service that clients can both start with intents and
 * bind to. Intent actions go through dispatchAction on the execute helper: startSip loads the
 * account data, startPjsip builds the endpoint and calls createTransports, and addAccount
 * registers the account. Registration results come back through handleRegState, which retries on
 * the alternate transport before stopping the service. The endpoint, sipAccount, pjsipStarted,
 * registrationStatus, registerRetries and transportToggled are shared by these paths and by the
 * network listener, which restarts, re-registers or stops the stack when connectivity changes.
 * Ringing, vibration, the foreground call notification, and speaker and Bluetooth routing are
 * handled alongside.
 */
package org.pjsip.pjsip

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.Ringtone
import android.media.RingtoneManager
import android.net.Uri
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.provider.Settings
import android.util.Log

import androidx.core.app.NotificationCompat

import app.network.NetworkChangeReceiver
import app.network.getConnectionType

import app.sip.call.AudioFocusHelper
import app.sip.call.SipAccount
import app.sip.call.SipCall

import telephony.CallManager

import org.pjsip.pjsip.call.view.CallActivity
import org.pjsip.pjsip.SipActions.*
import org.pjsip.pjsua2.AudDevManager
import org.pjsip.pjsua2.Endpoint
import org.pjsip.pjsua2.EpConfig
import org.pjsip.pjsua2.OnRegStateParam
import org.pjsip.pjsua2.TransportConfig
import org.pjsip.pjsua2.pj_qos_type
import org.pjsip.pjsua2.pjsip_status_code
import org.pjsip.pjsua2.pjsip_transport_type_e
import org.pjsip.pjsua2.pjsua_state

import se.zalvanix.unified.AppApplication
import se.zalvanix.unified.SipPreferences

class SipService : BackgroundService(), SipActions, CallManager.Listener {

    /**
     * The prefix comes from SipActions, so every log line from this class shares one tag scheme.
     */
    private val logTag: String = SipActions.companion.getLogPrefix() + SipService::class.java.simpleName
    private val channelId: String = "softphone_channel_id"
    private val channelName: String = "Softphone"
    private var audioManager: AudioManager? = null
    private var ringtone: Ringtone? = null
    private var ringtoneUri: Uri? = null
    private var vibrator: Vibrator? = null
    private var callManager: CallManager? = null
    private var accountData: SipAccount? = null
    private var sipAccount: org.pjsip.pjsip.SipAccount? = null
    private var endpoint: Endpoint? = null
    private var primaryTransportId: Int = -1 // Default SIP transport TCP6
    private var secondaryTransportId: Int = -1 // Default SIP transport TCP

    private var preferences: SipPreferences? = null
    /**
     * Registration attempts left before the service gives up. stopPjsip and a successful
     * registration reset it to 2, and each failed registration in handleRegState uses one.
     */
    private var registerRetries: Int = 2
    /**
     * Values used here: -1 after a failure, account removal or stop, 0 while an account is being
     * created or a retry is pending, and 1 after a 200 OK with a positive expiration.
     */
    private var registrationStatus: Int = -1
    /**
     * Guards startPjsip and stopPjsip so that the endpoint is created and destroyed at most once
     * per cycle.
     */
    private var pjsipStarted = false
    /**
     * Chooses the transport in updateAccountConfig: false selects primaryTransportId and true
     * selects secondaryTransportId. It flips on each retried registration failure.
     */
    private var transportToggled: Boolean = false
    /**
     * Created in initializeService only when the native library loads, so it stays null after a
     * failed load and every use goes through a safe call.
     */
    var eventHandler: CallEventListener? = null
        private set
    var audioRouter: AudioFocusHelper? = null
        private set


    private val binder = LocalBinder()
    /**
     * Waveform timings in milliseconds: start at once, vibrate for 1000, pause for 1000.
     */
    private val vibratePattern = longArrayOf(0, 1000, 1000)

    inner class LocalBinder : Binder() {
        // Gives bound clients the service instance so they can call its public methods directly.
        fun getService(): SipService = this@SipService
    }

    override fun onBind(intent: Intent?): IBinder = binder

    override fun onCreate() {
        super.onCreate()
        // Initialization goes through execute rather than running inline in onCreate.
        execute { initializeService() }
    }

    override fun onDestroy() {
        // Stopping the stack is handed to execute, while the network listener and the call manager
        // are released immediately below.
        execute { stopPjsipOnDestroy() }
        networkListener.unregister(this)
        callManager?.release()
        super.onDestroy()
    }

    override fun onStartCommand(
        intent: Intent?,
        flags: Int,
        startId: Int
    ): Int {
        execute { dispatchAction(intent) }
        // After the process is killed the service is not recreated by itself. A new
        // START_SIP_ACTION intent is needed to bring SIP back.
        return START_NOT_STICKY
    }



    private val networkListener = object : NetworkChangeReceiver() {
        // An empty type is ignored. A non-WIFI network with the "wifi" connection preference stops
        // the stack. Otherwise a running stack re-registers and a stopped one is started with the
        // cached account data.
        override fun onNetworkChanged(type: String) {
            // Handle switching networks
            if (type.isNotEmpty()) {
                val connectionMethod = preferences?.getConnectionMethod()
                if (type != "WIFI" && connectionMethod == "wifi") {
                    execute { stopPjsip() }
                } else {
                    if (pjsipStarted) {
                        try {
                            sipAccount?.setRegistration(true)
                        } catch (e: Exception) {
                            Log.e(
                                logTag,
                                "startSip setRegistration: " + e.printStackTrace()
                            )
                            // Marks the account as unregistered so that notifyAccountStatus
                            // reports the failure.
                            registrationStatus = -1
                        }
                    } else {
                        execute { startSip(null) }
                    }
                }
            }

        }
    }


    private val sipState: pjsua_state
        get() = endpoint?.libGetState() ?: pjsua_state.PJSUA_STATE_NULL

    private fun getAudioManager(context: Context): AudioManager =
        context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    private fun loadAccountData() {
        accountData = preferences?.getSipAccount()
    }

    private fun initializeService() {
        // If the native library fails to load, nothing below is set up and the service stops
        // itself, so preferences, audioManager and eventHandler stay null.
        if (loadNativeLibrary()) {
            createNotificationChannel()
            initCallManager()
            audioRouter = AudioFocusHelper(this, getAudioManager(this))
            networkListener.register(this@SipService)
            audioManager = getAudioManager(this)
            preferences = SipPreferences.companion.getOrCreate(this)
            try {
                ringtoneUri = Settings.System.DEFAULT_RINGTONE_URI
            } catch (e: SecurityException) {
                Log.e(logTag, " onCreate - loadNativeLibraries SecurityException: $e")
            }
            // VibratorManager only exists from Android 12 (S). Older versions get the Vibrator
            // system service directly.
            vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {

                (getSystemService(VIBRATOR_MANAGER_SERVICE) as VibratorManager).defaultVibrator
            } else {
                getSystemService(VIBRATOR_SERVICE) as? Vibrator
            }
            eventHandler = CallEventListener(this)
        } else {
            shutdownService()
        }
    }

    private fun stopPjsipOnDestroy() {
        stopPjsip()
    }

    private fun stopServiceOnRegFailure() {
        shutdownService()
    }

    private fun dispatchAction(intent: Intent?) {
        // A null intent or an unknown action does nothing. START_SIP_ACTION may carry no account
        // extra, in which case startSip falls back to the stored preferences.
        when (intent?.action) {
            START_SIP_ACTION -> startSip(intent?.getParcelableExtra(EXTRA_SIP_ACCOUNT))
            STOP_SIP_ACTION -> shutdownService()
            NOTIFY_STATUS_ACTION -> notifyAccountStatus()
            RESTART_ACTION -> handleRestartRequest(intent)
            OUTGOING_CALL_ACTION -> startOutgoingCall(intent)
            TOGGLE_SPEAKER -> toggleSpeaker()
        }
    }

    private fun removeAccount() {
        if (sipAccount != null) {
            // On success the reference is cleared and listeners see status -1. If delete throws,
            // sipAccount keeps its old value.
            try {
                sipAccount?.delete()
                sipAccount = null
                Log.i(logTag, "Account removed")
                eventHandler?.onRegistrationChanged(-1)
            } catch (e: Exception) {
                Log.e(
                    logTag,
                    "Error while removing account " + e.message + " " + "\n " + e.printStackTrace()
                )
            }
        }
    }

    private fun initCallManager() {
        // The manager is created only once, but initialize and startCallMonitoring run on every
        // call of this method.
        if (callManager == null) callManager = CallManager.create(this, this)
        callManager?.initialize()
        callManager?.startCallMonitoring()
    }

    private fun scheduleAutoStop() {
        // The check runs STOP_DELAY_MS (5 s) later, so a call that starts in the meantime keeps
        // the service alive.
        executeDelayed({ stopIfNoCalls() }, STOP_DELAY_MS)
    }
    private fun stopIfNoCalls() {
        // Nothing is stopped while the app is in the background. Without an account the service
        // keeps running too, because only an existing account with no calls leads to stopSelf.
        if (AppApplication.companion.isInBackground()) return
        val account = sipAccount
        if (account != null && !account.hasCalls()) {
            shutdownService() // -> stopSelf()
        }
    }

    private fun handleRestartRequest(intent: Intent?) {
        // Only restarts flagged with EXTRA_AUTO_START schedule the idle stop. Other RESTART_ACTION
        // intents are ignored.
        val fromCall = intent?.getBooleanExtra(EXTRA_AUTO_START, false) ?: false
        if (fromCall) {
            // Stop after a delay if idle
            scheduleAutoStop()
        }
    }


    @SuppressLint("MissingPermission")
    private fun startOutgoingCall(intent: Intent?) {
        // Retrieve call data from the intent
        intent?.let {
            // A missing number or display name becomes an empty string before it reaches makeCall.
            val number = it.getStringExtra(EXTRA_NUMBER) ?: ""
            val displayName = it.getStringExtra(EXTRA_DISPLAY_NAME) ?: ""

            // Create the call
            val call = sipAccount?.makeCall(number, displayName)
            // Nothing happens when there is no account or makeCall returns null. Otherwise the
            // notification puts the service in the foreground before the call screen is launched.
            call?.also {
                eventHandler?.onCallCreated(it.id, number)
                // Show the call notification
                showCallNotification(it, launchActivity = false)
                // Launch the call activity UI
                launchCallActivity()
                val cm = callManager
                // The speaker is switched on only when the call manager reports an active call at
                // this moment.
                if (cm != null && cm.isCallActive()) {
                    cm.setSpeakerEnabled(true)
                }
            }
        }
    }

    private fun launchCallActivity() {
        val intent = Intent(this, CallActivity::class.java).apply { flags =
            Intent.FLAG_ACTIVITY_NEW_TASK
        }
        startActivity(intent)
    }
    /**
     * @param launchActivity if true, also start the Activity.
     * If false, only post the notification/FGS.
     */
    private fun showCallNotification(call: SipCall, launchActivity: Boolean) {
        val intent = Intent(this, CallActivity::class.java).apply { flags =
            Intent.FLAG_ACTIVITY_NEW_TASK
        }
        // From Android 12 (S) a PendingIntent must declare its mutability, so FLAG_IMMUTABLE is
        // added there. Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every
        // call.
        val pending = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        else
            PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)

        // Android 14+ requires runtime permission for full-screen intents
        val canUseFSI = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // From Android 14 the full-screen intent permission can be revoked, so the
            // notification falls back to a normal heads-up one when it is missing.
            val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            nm.canUseFullScreenIntent()
        } else true

        val builder = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(android.R.drawable.ic_menu_call)
            .setContentTitle("Softphone")
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setAutoCancel(true)
            .setOngoing(true)

        if (canUseFSI) {
            builder.setFullScreenIntent(pending, true)
        }

        val notification: Notification = builder.build()

        // From Android 11 (R) the foreground type is declared. If the microphone type throws
        // SecurityException, the call is retried with the phone-call type alone. Each branch uses
        // the same notification id, so a later call replaces the earlier notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                startForeground(
                    567431, notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL or
                            ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
                )
            } catch (se: SecurityException) {
                se.printStackTrace()
                startForeground(
                    567431, notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL
                )
            }
        } else {
            startForeground(567431, notification)
        }

        // The activity is opened with the same intent that the full-screen notification targets.
        if (launchActivity) {
            startActivity(intent)
        }
    }


    private fun startRingTone(count: Int) {
        try {
            // The URI is set in initializeService and stays null if that failed, in which case
            // only an error is logged.
            val uri = ringtoneUri
            if (uri != null) {
                ringtone = RingtoneManager.getRingtone(this, uri)
                ringtone?.play()
            } else {
                Log.e(logTag, " mRingToneUriStandard was null")
            }
        } catch (e: Exception) {
            Log.e(logTag, "Error startRingTone: " + e.printStackTrace())
        }
    }

    private fun startSip(sipAccount: SipAccount?) {
        val connectionMethod = preferences?.getConnectionMethod()
        // When this condition holds, the stop is queued with execute while the start below still
        // runs in this pass.
        if (getConnectionType() != "WIFI" && connectionMethod == "wifi") {
            execute { stopServiceOnWifiSwitch() }
        }

        // Skip while the library is closing
        if (sipState == pjsua_state.PJSUA_STATE_CLOSING) {
            return
        }

        if (accountData == null) {
            // Cached data wins: a passed account is used only when none is cached. For example,
            // after a start with account A, a later START_SIP_ACTION carrying B still uses A until
            // stopPjsip and a fresh service clear the cache.
            if (sipAccount == null) loadAccountData() else accountData = sipAccount
        }
        if (accountData != null) {
            // This does nothing if the stack is already running, so repeated starts only add the
            // account or re-register it.
            startPjsip()
            if (this.sipAccount == null) {
                addAccount()
            } else {
                try {
                    this.sipAccount?.setRegistration(true)
                } catch (e: Exception) {
                    Log.e(logTag, "startSip setRegistration: " + e.printStackTrace())
                    registrationStatus = -1
                }
            }
        } else {
            shutdownService()
        }
    }

    private fun stopServiceOnWifiSwitch() {
        shutdownService()
    }

    /**
     * Starts the library at most once. If it is already started it returns false without touching
     * the existing endpoint. The order matters: libCreate, thread registration, libInit, transport
     * creation, then libStart. Transports have to exist before libStart and before addAccount
     * reads primaryTransportId. On any exception the endpoint is deleted and pjsipStarted stays
     * false, so a later startSip will create it again.
     */
    private fun startPjsip(): Boolean {
        if (pjsipStarted) {
          return false
        }
        var result = false
        try {
            endpoint = Endpoint()
            endpoint?.libCreate()
            endpoint?.libRegisterThread(Thread.currentThread().name)
            // The main thread is registered as well, because pjsua2 rejects calls from threads it
            // does not know and later UI calls come from the main looper.
            Handler(Looper.getMainLooper()).post(Runnable {
                try {
                    endpoint?.libRegisterThread(Thread.currentThread().name)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            })
            val epConfig = EpConfig()
            // From Android P the long version code is truncated to Int. On older versions the
            // deprecated int field is used.
            val versionCode = try {
                packageManager.getPackageInfo(packageName, 0).let {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                        it.longVersionCode.toInt()
                    else it.versionCode
                }
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
            }
            Log.i("PJSIPVERSION", (endpoint?.libVersion()?.full).toString())

            // The user agent string sent to the server includes the app version code, the pjsua2
            // version and the account user name.
            epConfig.uaConfig.userAgent =
                "[Android: " + versionCode + "] - [Pjsua2: " + endpoint?.libVersion()?.full + "] - [User: " + accountData?.userName + "]"

            // Two worker threads for SIP and two for media. Audio runs at 8000 Hz with a 200 ms
            // echo canceller tail, and logging is set to level 10 on both outputs.
            epConfig.uaConfig.threadCnt = 2
            epConfig.medConfig.hasIoqueue = true
            epConfig.medConfig.clockRate = 8000
            epConfig.medConfig.quality = 4
            epConfig.medConfig.ecOptions=1
            epConfig.medConfig.ecTailLen=200
            epConfig.medConfig.threadCnt = 2
            epConfig.logConfig.consoleLevel = 10
            epConfig.logConfig.level = 10
            endpoint?.libInit(epConfig)
            createTransports()

            endpoint?.libStart()

            Log.i(logTag, "PJSIP Started")
            eventHandler?.onPjsipStateChanged(true)
            pjsipStarted = true
            result = true
        } catch (e: Exception) {
            Log.e(logTag, "PJSIP Failed to START: " + e.printStackTrace())
            pjsipStarted = false
            endpoint?.delete()
            endpoint = null
        }

        return result
    }

    private fun startVibration(count: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // With count 1 the pattern repeats from index 0 until vibrator.cancel. With a higher
            // count it plays once, so a second call (count 2) gives a single 1 s pulse.
            vibrator?.vibrate(
                if (count <= 1) {
                    VibrationEffect.createWaveform(
                        vibratePattern,
                        intArrayOf(VibrationEffect.DEFAULT_AMPLITUDE, VibrationEffect.DEFAULT_AMPLITUDE, VibrationEffect.DEFAULT_AMPLITUDE),
                        0
                    )
                } else {
                    VibrationEffect.createWaveform(vibratePattern, -1)
                }
            )
        } else {
            vibrator?.vibrate(
                vibratePattern,
                if (count <= 1) 0 else -1
            )
        }
    }

    private fun removeForeground() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // STOP_FOREGROUND_REMOVE also dismisses the call notification.
            stopForeground(STOP_FOREGROUND_REMOVE)
        } else {
            @Suppress("DEPRECATION")
            stopForeground(true)
        }
    }


    private fun stopPjsip() {
        if (!pjsipStarted) {
            return
        }
        try {
            // The account is deleted before libDestroy because it belongs to the endpoint that is
            // about to be destroyed.
            removeAccount()
            endpoint?.libDestroy()
            endpoint?.delete()
            endpoint = null
            Log.i(logTag, "PJSIP Stopped")
            pjsipStarted = false
            eventHandler?.onPjsipStateChanged(false)
            // The retry budget, status and transport toggle are reset so that the next startSip
            // begins a fresh registration cycle.
            registerRetries = 2
            registrationStatus = -1
            transportToggled = false
        } catch (e: Exception) {
            Log.e(logTag, "PJSIP Failed to STOP: " + e.printStackTrace())
        }
    }

    private fun notifyAccountStatus() {
        eventHandler?.onRegistrationChanged(registrationStatus)
    }

    private fun addAccount() {
        if (accountData != null) {
            registrationStatus = 0
            // This resets the account data's own toggle flag and points it at the primary
            // transport, so every new account starts on the primary transport.
            accountData?.apply {
                transportToggled = false
                transportId = primaryTransportId
            }
            // Passes the service itself, not the account data, as the first argument. accountData
            // was checked non-null just above.
            sipAccount = org.pjsip.pjsip.SipAccount(this, accountData!!)
            try {
                sipAccount?.createAccount()
                Log.i(logTag, "addAccount Account created")
            } catch (e: Exception) {
                Log.e(logTag, "addAccount FAIL: " + e.printStackTrace())
                registrationStatus = -1
            }
            // Listeners get 0 when creation succeeded and the registration result is still
            // pending, or -1 when createAccount threw.
            eventHandler?.onRegistrationChanged(registrationStatus)
        } else {
            registrationStatus = -1
            eventHandler?.onRegistrationChanged(registrationStatus)
            Log.e(logTag, "addAccount Account data null")
            shutdownService()
        }
    }

    private fun shutdownService() {
        stopSelf()
    }


    private fun createNotificationChannel() {
        // Initialize the notification channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                channelId,
                channelName,
                NotificationManager.IMPORTANCE_DEFAULT
            )
            val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
    }

    private fun createTransports() {
        val transportCfg = TransportConfig()
        transportCfg.qosType = pj_qos_type.PJ_QOS_TYPE_VOICE
        // Both transports share this config, including the account port, which defaults to 5060.
        transportCfg.port = accountData?.port ?: 5060
        // "tls" gives TLS first and TLS6 second. "udp" gives UDP6 first and UDP second. Any other
        // value, or no account, gives TCP6 first and TCP second. Each id is -1 when there is no
        // endpoint.
        primaryTransportId = when (accountData?.transport ?: "tcp") {
            "tls" -> {
                val primaryId = endpoint?.transportCreate(
                    pjsip_transport_type_e.PJSIP_TRANSPORT_TLS,
                    transportCfg
                ) ?: -1
                secondaryTransportId = endpoint?.transportCreate(
                    pjsip_transport_type_e.PJSIP_TRANSPORT_TLS6,
                    transportCfg
                ) ?: -1
                primaryId
            }
            "udp" -> {
                val primaryId = endpoint?.transportCreate(
                    pjsip_transport_type_e.PJSIP_TRANSPORT_UDP6,
                    transportCfg
                ) ?: -1
                secondaryTransportId = endpoint?.transportCreate(
                    pjsip_transport_type_e.PJSIP_TRANSPORT_UDP,
                    transportCfg
                ) ?: -1
                primaryId
            }
            else -> {
                val primaryId = endpoint?.transportCreate(
                    pjsip_transport_type_e.PJSIP_TRANSPORT_TCP6,
                    transportCfg
                ) ?: -1
                secondaryTransportId = endpoint?.transportCreate(
                    pjsip_transport_type_e.PJSIP_TRANSPORT_TCP,
                    transportCfg
                ) ?: -1
                primaryId
            }
        }
    }


    companion object {
        private const val STOP_DELAY_MS = 5_000L
    }


    /**
     * Returns -1 when the call manager was never created, so this differs from a count of zero.
     */
    fun getCallCount(): Int =  callManager?.callCount() ?: -1

    fun getCall(callId: Int): SipCall?  = sipAccount?.findCall(callId)

    fun getCalls(): MutableList<SipCall>? = sipAccount?.getCalls()

    fun isSpeakerOn(): Boolean =  audioManager?.isSpeakerphoneOn == true

    /**
     * Order: leave the foreground, release audio focus, turn the speaker off, silence the ringer,
     * then queue the idle auto-stop.
     */
    fun tearDownCall() {
        removeForeground()
        audioRouter?.abandonFocus()
        callManager?.setSpeakerEnabled(false)
        stopRingAndVibrate()
        scheduleAutoStop()
    }

    fun showActiveCall(call: SipCall) {
        // Unlike startOutgoingCall, this launches the call activity through showCallNotification
        // itself.
        showCallNotification(call, launchActivity = true)
        val cm = callManager
        if (cm != null && cm.isCallActive()) {
            cm.setSpeakerEnabled(true)
        }
    }

    fun handleRegState(accountId: Int, prm: OnRegStateParam) {
        val state = sipState
        // Callbacks that arrive before start or during closing are ignored, so a late result
        // cannot change counters after stopPjsip reset them.
        if (state != pjsua_state.PJSUA_STATE_NULL && state != pjsua_state.PJSUA_STATE_CLOSING) {

            Log.i(
                logTag,"onRegState: \n idUri: $accountId \n stateCode: ${prm.code}"
            )
            Log.i(logTag, "onRegState: SIP STATE: $sipState" )
            val expiration = prm.expiration
            when (prm.code) {
                // A 200 OK with expiration 0 is the reply to an unregister, so it counts as not
                // registered (-1).
                pjsip_status_code.PJSIP_SC_OK -> {
                    registerRetries = 2
                    registrationStatus =
                        if (expiration > 0) 1 else -1
                }
                else -> {
                    registrationStatus = -1
                    when {
                        // Starting from 2 retries: the first failure moves to the secondary
                        // transport (1 left), the second moves back to the primary (0 left), and
                        // the third stops the service.
                        registerRetries > 0 -> {
                            registerRetries -= 1
                            registrationStatus = 0
                            transportToggled = !transportToggled
                            execute { updateAccountConfig() }
                        }
                        else -> execute {
                            stopServiceOnRegFailure()
                        }
                    }
                }
            }
            notifyAccountStatus()
        }
    }

    private fun updateAccountConfig() {
        sipAccount?.apply {
            try {
                // Copies the chosen transport id and the toggle flag into the account data, then
                // applies its accountConfig to the live account.
                accountData?.transportId =
                    if (transportToggled) secondaryTransportId else primaryTransportId
                accountData?.transportToggled = transportToggled
                modify(accountData?.accountConfig)
            } catch (e: Exception) {
                Log.e(logTag, "Modify Account Fail " + e.printStackTrace())
            }
        }
    }



    override fun onCallStateChanged(callState: Int) {
        eventHandler?.onCallStateChanged(callState)
    }

    fun notifyIncomingCall() {
        sipAccount?.also { account ->
            val numCalls = account.getCallCount()
            // With normal ringer mode and vibrate-when-ringing on, every call vibrates and only
            // the first call also rings. With it off, the first call rings and later calls get a
            // single pulse. Vibrate mode always vibrates. Silent mode only pulses for a second or
            // later call.
            if (numCalls > 0) {
                val mode = audioManager?.ringerMode
                if (mode == AudioManager.RINGER_MODE_NORMAL) {
                    if (Settings.System.getInt(
                            contentResolver,
                            Settings.System.VIBRATE_WHEN_RINGING,
                            0
                        ) == 1
                    ) {
                        startVibration(numCalls)
                        if (numCalls > 1) {
                            return
                        }
                        startRingTone(numCalls)
                    } else {
                        if (numCalls <= 1) {
                            startRingTone(numCalls)
                        } else {
                            startVibration(numCalls)
                        }
                    }
                } else if (mode == AudioManager.RINGER_MODE_VIBRATE) {
                    startVibration(numCalls)
                } else if (numCalls > 1) {
                    startVibration(numCalls)
                }
            }
        }
    }

    fun stopRingAndVibrate() {
        // Exceptions from stopping the ringtone are swallowed so that tearDownCall always goes on
        // to schedule the auto-stop.
        vibrator?.cancel()
        try {
            if (ringtone?.isPlaying == true) {
                ringtone?.stop()
            }
        } catch (e: Exception) {
        }
    }

    fun setUiActivity(activity: Activity) {
        // Passes the activity on to the call manager, which ignores it if the manager was never
        // created.
        callManager?.attachUi(activity)
    }

    fun toggleSpeaker() {
        // With no AudioManager the current state counts as on, so newState is false. The call stays
        // in MODE_IN_COMMUNICATION either way.
        val newState = !(audioManager?.isSpeakerphoneOn ?: true)
        audioManager?.isSpeakerphoneOn = newState
        audioManager?.mode = AudioManager.MODE_IN_COMMUNICATION
        eventHandler?.onSpeakerChanged(audioManager?.isSpeakerphoneOn == true)
        if (!newState && callManager?.hasActiveSpeakerCall() == true) {
            callManager?.setSpeakerEnabled(true)
        }
    }

    /**
     * -1 when no Bluetooth headset is connected, 1 while call audio goes to the headset, else 0.
     */
    fun getBluetoothState(): Int {
        // Without an audioManager, a failed initialization reports the same as having no headset.
        val manager = audioManager ?: return -1
        val headset = manager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
            .any { it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO }
        return if (!headset) -1 else if (manager.isBluetoothScoOn) 1 else 0
    }

    /** Moves call audio to the Bluetooth headset or back, and broadcasts the new state. */
    fun toggleBluetooth(context: Context) {
        // Routing changes use the AudioManager from the passed context, while the state is read
        // through the service's own audioManager.
        val manager = getAudioManager(context)
        when (getBluetoothState()) {
            0 -> {
                manager.startBluetoothSco()
                manager.isBluetoothScoOn = true
            }
            1 -> {
                manager.isBluetoothScoOn = false
                manager.stopBluetoothSco()
            }
        }
        // The state is read again after the change and broadcast even when it was -1 and nothing
        // was changed.
        eventHandler?.onBluetoothStateChanged(getBluetoothState())
    }

    /**
     * Returns false when System.loadLibrary throws UnsatisfiedLinkError. initializeService then
     * stops the service.
     */
    private fun loadNativeLibrary(): Boolean {
        var result = false
        try {
            System.loadLibrary("pjsua2")
            Log.i(logTag, "PJSIP pjsua2 loaded")
            result = true
        } catch (e: UnsatisfiedLinkError) {
            Log.e(logTag, "Error while loading PJSIP pjsua2 native library", e)
        }
        return result
    }

    /**
     * Null before startPjsip succeeds and after stopPjsip clears the endpoint.
     */
    fun getAudDevManager(): AudDevManager? = endpoint?.audDevManager()
}
