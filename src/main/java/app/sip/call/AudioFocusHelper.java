/*
 * Manages Android audio focus for a voice call and switches the device into communication mode
 * while focus is held. requestFocus asks the AudioManager for voice-call focus, using an
 * AudioFocusRequest on API 26 and later and the stream-based call before that, and enters call
 * mode when focus is granted at once. The shared listener also enters call mode when focus arrives
 * later. Losing focus only clears the flag. abandonFocus resets both flags, restores normal mode
 * with the speaker off, and gives focus back; on API 26 and later it passes the request stored by
 * the last requestFocus.
 */
package app.sip.call;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;

public final class AudioFocusHelper {
    private final Context context;
    private final AudioManager audioManager;
    private final String tag;
    private AudioFocusRequest focusRequest;
    private boolean hasAudioFocus;
    private boolean inCallMode;
    /**
     * Built once per helper, so the same listener object is registered by requestFocus and later
     * passed to abandonAudioFocus on older APIs; it forwards every change to the static handler
     * with this helper.
     */
    private final AudioManager.OnAudioFocusChangeListener focusListener;

    public AudioFocusHelper(Context context, AudioManager mAudioManager) {
        this.context = context;
        this.audioManager = mAudioManager;
        this.tag = "PjsipAndroid - " + AudioFocusHelper.class.getSimpleName();
        this.focusListener = (focusChange) -> onAudioFocusChange(this, focusChange);
    }

    /**
     * AUDIOFOCUS_GAIN sets the flag and enters call mode, which does nothing if call mode is
     * already on. Any kind of loss only clears the flag and leaves the audio mode and speaker as
     * they were. Other codes are ignored.
     */
    private static final void onAudioFocusChange(AudioFocusHelper helper, int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                helper.hasAudioFocus = true;
                helper.enterCallMode();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                helper.hasAudioFocus = false;
                break;
        }
    }

    public final void requestFocus() {
        // While focus is held, repeated calls neither request again nor rebuild focusRequest.
        if (hasAudioFocus) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AudioFocusRequest.Builder builder = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN);
            AudioAttributes.Builder audioAttributesBuilder = new AudioAttributes.Builder();
            audioAttributesBuilder.setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION);
            audioAttributesBuilder.setContentType(AudioAttributes.CONTENT_TYPE_SPEECH);
            audioAttributesBuilder.setLegacyStreamType(AudioManager.STREAM_VOICE_CALL);
            builder.setAudioAttributes(audioAttributesBuilder.build());
            // With delayed gain accepted, the request can return AUDIOFOCUS_REQUEST_DELAYED, which
            // is not GRANTED. hasAudioFocus then stays false until the listener receives
            // AUDIOFOCUS_GAIN.
            builder.setAcceptsDelayedFocusGain(true);
            builder.setOnAudioFocusChangeListener(focusListener);
            this.focusRequest = builder.build();

            Object focusLock = new Object();
            int result = audioManager.requestAudioFocus(focusRequest);
            synchronized (focusLock) {
                if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    hasAudioFocus = true;
                    enterCallMode();
                } else {
                    hasAudioFocus = false;
                }
            }
        } else {
            // Pre-API-26 path: focus is requested for STREAM_VOICE_CALL with the shared listener,
            // and the flag takes the result directly.
            int result = audioManager.requestAudioFocus(
                focusListener,
                AudioManager.STREAM_VOICE_CALL,
                AudioManager.AUDIOFOCUS_GAIN
            );
            hasAudioFocus = result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
            if (hasAudioFocus) {
                enterCallMode();
            }
        }
    }

    public final void abandonFocus() {
        // The flags are cleared before any AudioManager call, so a later requestFocus asks for
        // focus again even if the abandon call below throws; any exception from that call is
        // swallowed.
        inCallMode = false;
        hasAudioFocus = false;
        audioManager.setMode(AudioManager.MODE_NORMAL);
        audioManager.setSpeakerphoneOn(false);
        int apiLevel = Build.VERSION.SDK_INT;
        try {
            if (apiLevel >= Build.VERSION_CODES.O) {
                audioManager.abandonAudioFocusRequest(focusRequest);
            } else {
                audioManager.abandonAudioFocus(focusListener);
            }
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Guarded by inCallMode, so the speaker and mode are set only once until abandonFocus clears
     * the flag.
     */
    public final void enterCallMode() {
        if (!inCallMode) {
            inCallMode = true;
            audioManager.setSpeakerphoneOn(false);
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        }
    }
}
