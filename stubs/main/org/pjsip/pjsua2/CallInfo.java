package org.pjsip.pjsua2;

/* Stand-in for pjsua2 (the native SIP stack's Java binding, not served): state held in Java, no network. */
public class CallInfo {
    pjsip_inv_state state = pjsip_inv_state.PJSIP_INV_STATE_NULL;
    pjsip_role_e role = pjsip_role_e.PJSIP_ROLE_UAC;
    pjsip_status_code lastStatusCode;
    String remoteUri = "";
    final CallMediaInfoVector media = new CallMediaInfoVector();

    public pjsip_inv_state getState() {
        return state;
    }

    public pjsip_role_e getRole() {
        return role;
    }

    public pjsip_status_code getLastStatusCode() {
        return lastStatusCode;
    }

    public String getRemoteUri() {
        return remoteUri;
    }

    public CallMediaInfoVector getMedia() {
        return media;
    }
}
