package org.pjsip.pjsip

import android.content.Context
import android.content.Intent

import app.sip.call.SipCall

/** Sends the SIP service's events as broadcasts to this app; SipEventReceiver hears them. */
class CallEventListener(private val context: Context) {

    private fun send(action: String, extras: Intent.() -> Unit) {
        // Setting the package limits delivery to receivers inside this app.
        context.sendBroadcast(Intent(action).setPackage(context.packageName).apply(extras))
    }

    /** -1 unregistered, 0 registering, 1 registered. */
    fun onRegistrationChanged(status: Int) = send(SipActions.REGISTRATION_EVENT) { putExtra(SipActions.EXTRA_VALUE, status) }

    /**
     * true means the SIP library has started and false means it has stopped.
     */
    fun onPjsipStateChanged(started: Boolean) = send(SipActions.PJSIP_STATE_EVENT) { putExtra(SipActions.EXTRA_VALUE, started) }

    /**
     * Only the numeric call id and the dialled number travel in the broadcast.
     */
    fun onCallCreated(callId: Int, number: String) = send(SipActions.CALL_CREATED_EVENT) {
        putExtra(SipActions.EXTRA_CALL_ID, callId)
        putExtra(SipActions.EXTRA_NUMBER, number)
    }

    /**
     * The broadcast carries the call id only, never the call object.
     */
    fun onIncomingCall(call: SipCall) = send(SipActions.INCOMING_CALL_EVENT) { putExtra(SipActions.EXTRA_CALL_ID, call.id) }

    /**
     * The broadcast carries only the id; the call's details travel separately.
     */
    fun onCallUpdated(callId: Int) = send(SipActions.CALL_UPDATED_EVENT) { putExtra(SipActions.EXTRA_CALL_ID, callId) }

    /** The phone's own (cellular) call state, TelephonyManager.CALL_STATE_*. */
    fun onCallStateChanged(callState: Int) = send(SipActions.PHONE_STATE_EVENT) { putExtra(SipActions.EXTRA_VALUE, callState) }

    /**
     * true means audio is on the loudspeaker.
     */
    fun onSpeakerChanged(speakerOn: Boolean) = send(SipActions.SPEAKER_EVENT) { putExtra(SipActions.EXTRA_VALUE, speakerOn) }

    /** -1 no Bluetooth headset, 0 headset not in use, 1 audio on the headset. */
    fun onBluetoothStateChanged(state: Int) = send(SipActions.BLUETOOTH_EVENT) { putExtra(SipActions.EXTRA_VALUE, state) }
}
