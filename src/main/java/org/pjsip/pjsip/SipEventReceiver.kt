/*
 * Turns four kinds of call broadcasts into calls on overridable no-op handlers, so a subclass
 * overrides only what it needs. A screen calls register to start listening and unregister to stop.
 * onReceive picks the handler by the intent's action and reads its extras, with defaults for
 * missing values.
 */
package org.pjsip.pjsip

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build

/** Hears the SIP service's call broadcasts (CallEventListener) while a screen is registered. */
abstract class SipEventReceiver : BroadcastReceiver() {

    open fun onIncomingCall(callId: Int) {}

    open fun onCallStateChanged(callId: Int) {}

    /** The service reports media changes as call updates (onCallStateChanged). */
    open fun onCallMediaStateChanged(callId: Int) {}

    open fun onSpeakerChanged(speakerOn: Boolean) {}

    open fun onBluetoothStateChanged(state: Int) {}

    fun register(context: Context) {
        val filter = IntentFilter()
        listOf(SipActions.INCOMING_CALL_EVENT, SipActions.CALL_UPDATED_EVENT, SipActions.SPEAKER_EVENT, SipActions.BLUETOOTH_EVENT)
            .forEach { filter.addAction(it) }
        // The flag argument is available from Android 13; RECEIVER_NOT_EXPORTED keeps other apps'
        // broadcasts out of this receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            context.registerReceiver(this, filter)
        }
    }

    /** Unregistering twice (onStop, then onDestroy) is harmless. */
    fun unregister(context: Context) {
        try {
            context.unregisterReceiver(this)
        } catch (e: IllegalArgumentException) {
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Read once for all actions. Speaker and Bluetooth events carry no call id, so for them it
        // is -1. A missing value extra gives false for the speaker and -1 for Bluetooth.
        val callId = intent.getIntExtra(SipActions.EXTRA_CALL_ID, -1)
        when (intent.action) {
            SipActions.INCOMING_CALL_EVENT -> onIncomingCall(callId)
            SipActions.CALL_UPDATED_EVENT -> onCallStateChanged(callId)
            SipActions.SPEAKER_EVENT -> onSpeakerChanged(intent.getBooleanExtra(SipActions.EXTRA_VALUE, false))
            SipActions.BLUETOOTH_EVENT -> onBluetoothStateChanged(intent.getIntExtra(SipActions.EXTRA_VALUE, -1))
        }
    }
}
