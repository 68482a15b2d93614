package org.pjsip.pjsua2;

/* Stand-in for pjsua2 (the native SIP stack's Java binding, not served): state held in Java, no network. */
public class AudDevManager {
    private final AudioMedia capture = new AudioMedia();
    private final AudioMedia playback = new AudioMedia();

    public AudioMedia getCaptureDevMedia() throws Exception {
        return capture;
    }

    public AudioMedia getPlaybackDevMedia() throws Exception {
        return playback;
    }
}
