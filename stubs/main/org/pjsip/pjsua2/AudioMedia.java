package org.pjsip.pjsua2;

import java.util.HashSet;
import java.util.Set;

/* Stand-in for pjsua2 (the native SIP stack's Java binding, not served): state held in Java, no network. */
public class AudioMedia extends Media {
    /** The ports this one transmits to, and its levels. */
    final Set<AudioMedia> sinks = new HashSet<>();
    float rxLevel = 1f;
    float txLevel = 1f;

    public static AudioMedia typecastFromMedia(Media media) {
        return (AudioMedia) media;
    }

    public void startTransmit(AudioMedia sink) throws Exception {
        sinks.add(sink);
    }

    public void stopTransmit(AudioMedia sink) throws Exception {
        sinks.remove(sink);
    }

    public void adjustRxLevel(float level) throws Exception {
        rxLevel = level;
    }

    public void adjustTxLevel(float level) throws Exception {
        txLevel = level;
    }
}
