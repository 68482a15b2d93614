package org.pjsip.pjsua2;

/* Stand-in for pjsua2 (the native SIP stack's Java binding, not served): state held in Java, no network. */
public class CallOpParam {
    pjsip_status_code statusCode;
    private final CallSetting opt = new CallSetting();

    public void setStatusCode(pjsip_status_code statusCode) {
        this.statusCode = statusCode;
    }

    public CallSetting getOpt() {
        return opt;
    }
}
