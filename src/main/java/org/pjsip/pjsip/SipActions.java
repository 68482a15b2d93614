package org.pjsip.pjsip;

/**
 * The SIP service's commands (intent actions and extras), the broadcasts it sends about its state,
 * and the log tag prefix shared by the SIP classes.
 */
public interface SipActions {
    String START_SIP_ACTION = "org.pjsip.pjsip.START_SIP";
    String STOP_SIP_ACTION = "org.pjsip.pjsip.STOP_SIP";
    String NOTIFY_STATUS_ACTION = "org.pjsip.pjsip.NOTIFY_STATUS";
    String RESTART_ACTION = "org.pjsip.pjsip.RESTART";
    String OUTGOING_CALL_ACTION = "org.pjsip.pjsip.OUTGOING_CALL";
    /**
     * Like the other actions, this is package-qualified. The sender and the handling side must use
     * this exact string.
     */
    String TOGGLE_SPEAKER = "org.pjsip.pjsip.TOGGLE_SPEAKER";
    String EXTRA_SIP_ACCOUNT = "sip_account";
    String EXTRA_NUMBER = "number";
    String EXTRA_DISPLAY_NAME = "display_name";
    /**
     * This is the extra key for the auto-start flag of the start command.
     */
    String EXTRA_AUTO_START = "auto_start";

    // Broadcasts of CallEventListener, heard by SipEventReceiver
    String REGISTRATION_EVENT = "org.pjsip.pjsip.REGISTRATION";
    String PJSIP_STATE_EVENT = "org.pjsip.pjsip.PJSIP_STATE";
    String CALL_CREATED_EVENT = "org.pjsip.pjsip.CALL_CREATED";
    String INCOMING_CALL_EVENT = "org.pjsip.pjsip.INCOMING_CALL";
    String CALL_UPDATED_EVENT = "org.pjsip.pjsip.CALL_UPDATED";
    String PHONE_STATE_EVENT = "org.pjsip.pjsip.PHONE_STATE";
    String SPEAKER_EVENT = "org.pjsip.pjsip.SPEAKER";
    String BLUETOOTH_EVENT = "org.pjsip.pjsip.BLUETOOTH";
    String EXTRA_CALL_ID = "call_id";
    /**
     * A single extra holds the payload of every state event. Its type depends on the action: an
     * int for registration, phone state and Bluetooth, and a boolean for the SIP library state and
     * speaker.
     */
    String EXTRA_VALUE = "value";

    /**
     * Callers reach the helpers below through this single shared instance.
     */
    Companion companion = new Companion();

    final class Companion {
        private Companion() {
        }

        public String getLogPrefix() {
            // Every SIP log tag begins with this prefix.
            return "PjsipAndroid - ";
        }

        public String startAction() {
            return START_SIP_ACTION;
        }

        /** A given account goes through the start command, which uses it when none is loaded. */
        public String updateAction() {
            return START_SIP_ACTION;
        }

        public String callAction() {
            return OUTGOING_CALL_ACTION;
        }

        public String registerAction() {
            // Registering is requested through the notify-status command.
            return NOTIFY_STATUS_ACTION;
        }

        public String stopAction() {
            return STOP_SIP_ACTION;
        }

        public String numberExtra() {
            return EXTRA_NUMBER;
        }

        public String displayNameExtra() {
            return EXTRA_DISPLAY_NAME;
        }

        public String accountExtra() {
            return EXTRA_SIP_ACCOUNT;
        }
    }
}
