package org.pjsip.pjsua2;

/* Stand-in for pjsua2 (the native SIP stack's Java binding, not served): state held in Java, no network. */
public class MediaConfig {
    public boolean hasIoqueue = true;
    public int clockRate = 16000;
    public int quality = 8;
    public int ecOptions;
    public int ecTailLen = 200;
    public int threadCnt = 1;
}
