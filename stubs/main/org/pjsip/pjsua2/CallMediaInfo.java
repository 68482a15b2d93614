package org.pjsip.pjsua2;

/* Stand-in for pjsua2 (the native SIP stack's Java binding, not served): state held in Java, no network. */
public class CallMediaInfo {
    pjsua_call_media_status status = pjsua_call_media_status.PJSUA_CALL_MEDIA_NONE;

    public pjmedia_type getType() {
        return pjmedia_type.PJMEDIA_TYPE_AUDIO;
    }

    public pjsua_call_media_status getStatus() {
        return status;
    }
}
