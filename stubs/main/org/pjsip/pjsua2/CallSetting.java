package org.pjsip.pjsua2;

/* Stand-in for pjsua2 (the native SIP stack's Java binding, not served): state held in Java, no network. */
public class CallSetting {
    int audioCount = 1;
    int videoCount = 1;

    public void setAudioCount(int audioCount) {
        this.audioCount = audioCount;
    }

    public void setVideoCount(int videoCount) {
        this.videoCount = videoCount;
    }
}
