package org.pjsip.pjsua2;

/* Stand-in for pjsua2 (the native SIP stack's Java binding, not served): state held in Java, no network. */
public enum pjsip_inv_state {
    PJSIP_INV_STATE_NULL, PJSIP_INV_STATE_CALLING, PJSIP_INV_STATE_INCOMING, PJSIP_INV_STATE_EARLY, PJSIP_INV_STATE_CONFIRMED, PJSIP_INV_STATE_DISCONNECTED
}
