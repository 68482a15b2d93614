package org.pjsip.pjsua2;

/* Stand-in for pjsua2 (the native SIP stack's Java binding, not served): state held in Java, no network. */
public class AccountSipConfig {
    int transportId = -1;
    final AuthCredInfoVector authCreds = new AuthCredInfoVector();

    public void setTransportId(int transportId) {
        this.transportId = transportId;
    }

    public AuthCredInfoVector getAuthCreds() {
        return authCreds;
    }
}
