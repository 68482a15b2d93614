package org.pjsip.pjsua2;

/* Stand-in for pjsua2 (the native SIP stack's Java binding, not served): state held in Java, no network. */
public class TransportConfig {
    public pj_qos_type qosType;
    public int port;
}
