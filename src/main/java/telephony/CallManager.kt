package telephony

import android.app.Activity
import android.content.Context
import android.media.AudioManager
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import android.util.Log

/**
 * Watches the phone's own (cellular) calls for the SIP service, which passes their state on to the
 * app, and keeps the speaker choice of the SIP call that holds the audio.
 */
class CallManager private constructor(private val context: Context, private val listener: Listener) {

    interface Listener {
        /** TelephonyManager.CALL_STATE_IDLE, _RINGING or _OFFHOOK. */
        fun onCallStateChanged(callState: Int)
    }

    private var audioManager: AudioManager? = null
    private var telephonyManager: TelephonyManager? = null
    private var phoneListener: PhoneStateListener? = null
    /**
     * Until the first callback the phone counts as idle, so callCount() is 0.
     */
    private var phoneCallState = TelephonyManager.CALL_STATE_IDLE
    private var speakerEnabled = false

    fun initialize() {
        // as? leaves null when the service is absent; every later use goes through ?., so those
        // calls do nothing.
        audioManager = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
        telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
    }

    /** Needs READ_PHONE_STATE; without it the phone's calls are not watched. */
    @Suppress("DEPRECATION")
    fun startCallMonitoring() {
        // Only one listener at a time; a second start is ignored.
        if (phoneListener != null) return
        val callListener = object : PhoneStateListener() {
            override fun onCallStateChanged(state: Int, phoneNumber: String?) {
                phoneCallState = state
                listener.onCallStateChanged(state)
            }
        }
        // listen can throw SecurityException without the permission. phoneListener then stays
        // null, so a later start tries again.
        try {
            telephonyManager?.listen(callListener, PhoneStateListener.LISTEN_CALL_STATE)
            phoneListener = callListener
        } catch (e: SecurityException) {
            Log.e("CallManager", "Phone calls not watched: $e")
        }
    }

    @Suppress("DEPRECATION")
    fun release() {
        // Does nothing before a successful start. phoneCallState keeps its last value afterwards.
        phoneListener?.let { telephonyManager?.listen(it, PhoneStateListener.LISTEN_NONE) }
        phoneListener = null
    }

    /** The phone's own calls: TelephonyManager tells only whether there is one. */
    fun callCount(): Int = if (phoneCallState == TelephonyManager.CALL_STATE_IDLE) 0 else 1

    /** The phone has a call of its own, ringing or off hook; the SIP calls' audio mode does not count. */
    fun isCallActive(): Boolean = callCount() > 0

    fun setSpeakerEnabled(enabled: Boolean) {
        // The choice is kept even without an AudioManager, so hasActiveSpeakerCall still reflects
        // it.
        speakerEnabled = enabled
        audioManager?.isSpeakerphoneOn = enabled
    }

    /**
     * True only while the phone reports a call of its own and the speaker was chosen.
     */
    fun hasActiveSpeakerCall(): Boolean = speakerEnabled && isCallActive()

    /** Volume keys on the call screen set the call volume. */
    fun attachUi(activity: Activity) {
        activity.volumeControlStream = AudioManager.STREAM_VOICE_CALL
    }

    companion object {
        /**
         * initialize() must run before the managers are used; otherwise audio and telephony calls
         * do nothing.
         */
        fun create(context: Context, listener: Listener): CallManager = CallManager(context, listener)
    }
}
