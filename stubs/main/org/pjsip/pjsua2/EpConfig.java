package org.pjsip.pjsua2;

/* Stand-in for pjsua2 (the native SIP stack's Java binding, not served): state held in Java, no network. */
public class EpConfig {
    public UaConfig uaConfig = new UaConfig();
    public MediaConfig medConfig = new MediaConfig();
    public LogConfig logConfig = new LogConfig();
}
