package org.pjsip.pjsua2;

/* Stand-in for pjsua2 (the native SIP stack's Java binding, not served): state held in Java, no network. */
public enum pjsip_status_code {
    PJSIP_SC_RINGING(180), PJSIP_SC_PROGRESS(183), PJSIP_SC_OK(200), PJSIP_SC_REQUEST_TIMEOUT(408),
    PJSIP_SC_BUSY_HERE(486), PJSIP_SC_DECLINE(603);

    private final int code;

    pjsip_status_code(int code) {
        this.code = code;
    }

    public int swigValue() {
        return code;
    }
}
