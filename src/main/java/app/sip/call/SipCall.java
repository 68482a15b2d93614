/*
 * Wraps a pjsua2 Call for one SipAccount, adding answer, decline, busy and hang-up operations plus
 * local state for the call screen. pjsua2 drives it through onCallState and onCallMediaState. The
 * first records the invite state, requests audio focus through the service's AudioFocusHelper and
 * plays or stops a local ringback tone. The second wires active audio streams to the sound device.
 * Nearly every change is reported to the service's event handler as onCallUpdated with this call's
 * id. When the call disconnects, or an error path runs cleanUp, the call is removed from its
 * account.
 */
package app.sip.call;

import android.media.ToneGenerator;
import android.util.Log;

import org.pjsip.pjsip.CallEventListener;
import org.pjsip.pjsip.SipAccount;
import org.pjsip.pjsua2.AudDevManager;
import org.pjsip.pjsua2.AudioMedia;
import org.pjsip.pjsua2.Call;
import org.pjsip.pjsua2.CallMediaInfo;
import org.pjsip.pjsua2.CallOpParam;
import org.pjsip.pjsua2.CallSetting;
import org.pjsip.pjsua2.Media;
import org.pjsip.pjsua2.OnCallMediaStateParam;
import org.pjsip.pjsua2.OnCallStateParam;
import org.pjsip.pjsua2.SendInstantMessageParam;
import org.pjsip.pjsua2.SipHeader;
import org.pjsip.pjsua2.SipHeaderVector;
import org.pjsip.pjsua2.SipTxOption;
import org.pjsip.pjsua2.pjmedia_type;
import org.pjsip.pjsua2.pjsip_inv_state;
import org.pjsip.pjsua2.pjsip_role_e;
import org.pjsip.pjsua2.pjsip_status_code;
import org.pjsip.pjsua2.pjsua_call_media_status;

/**
 * A class that handles basic operations from a phone call.
 */
public final class SipCall extends Call {
    private final String TAG;
    private final SipAccount account;
    private String remoteUser;
    private String remoteName;
    private String remoteAddress;
    private String remoteHost;
    /**
     * Starts as DISCONNECTED. onCallState stores the pjsua state, except that EARLY is replaced by
     * INCOMING or CALLING depending on the call's role, so this is not always the raw pjsua value.
     */
    private pjsip_inv_state callState;
    /**
     * Wall-clock milliseconds taken when the state reaches CONFIRMED; it stays 0 for a call that
     * never connects.
     */
    private long connectTime;
    private CallRemoteInfo remoteInfo;
    private boolean selected;
    private boolean hold;
    private boolean remoteHold;
    private boolean micMuted;
    private boolean speakerMuted;
    /**
     * Written by onCallMediaState for each media entry, so it reflects the last entry processed.
     */
    private boolean audioConnected;
    /**
     * Local ringback generator for outgoing calls, created on 180 Ringing and released by
     * stopRingTone.
     */
    private ToneGenerator ringTone;
    // The PBX server's state of this call, filled in by the call screen from the server's calls
    private String apiCallId = "";
    private String sipId;
    private boolean recording;
    private String recordingId = "";
    private boolean attendedTransfer;
    private String transferName = "";

    /**
     * Constructor for a new call on the account; remote fields start empty and the state starts as
     * DISCONNECTED.
     */
    public SipCall(SipAccount sipAccount) {
        super(sipAccount);

        this.TAG = "PjsipAndroid " + SipCall.class.getSimpleName();
        this.callState = pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED;
        this.remoteUser = "";
        this.remoteName = "";
        this.remoteAddress = "";
        this.remoteHost = "";
        this.account = sipAccount;
    }

    /**
     * Same defaults as the other constructor, but the pjsua2 base is attached to an existing call
     * id.
     */
    public SipCall(SipAccount sipAccount, int callId) {
        super(sipAccount, callId);

        this.TAG = "PjsipAndroid " + SipCall.class.getSimpleName();
        this.callState = pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED;
        this.remoteUser = "";
        this.remoteName = "";
        this.remoteAddress = "";
        this.remoteHost = "";
        this.account = sipAccount;
    }

    /**
     * The state is set to DISCONNECTED before the listener is notified, so it sees the ended
     * state; only then is the call removed from the account. Error paths use this when pjsua2
     * cannot be relied on to report the end.
     */
    private final void cleanUp() {
        this.stopRingTone();
        this.callState = pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED;
        CallEventListener stateCallback = this.account.getService().getEventHandler();
        if (stateCallback != null) {
            stateCallback.onCallUpdated(this.getId());
        }
        this.account.removeCall(this.getId());
    }

    /**
     * Stops and releases the generator, then drops the reference, so a second call does nothing.
     */
    private final void stopRingTone() {
        ToneGenerator toneGen = this.ringTone;
        if (toneGen != null) {
            toneGen.stopTone();
        }

        ToneGenerator toneGen2 = this.ringTone;
        if (toneGen2 != null) {
            toneGen2.release();
        }

        this.ringTone = null;
    }

    /**
     * Answers with exactly one audio stream and no video.
     */
    private final void configureAudio(CallOpParam param) {
        CallSetting opt = param.getOpt();
        opt.setAudioCount(1);
        opt.setVideoCount(0);
    }

    public final void setSelected(boolean selected) {
        this.selected = selected;
    }

    public final void setSpeakerMuted(boolean speakerMuted) {
        this.speakerMuted = speakerMuted;
    }

    public final void setRemoteUser(String remoteUser) {
        this.remoteUser = remoteUser;
    }

    public final void setRemoteName(String remoteName) {
        this.remoteName = remoteName;
    }

    /**
     * Answers with 200 OK and audio-only settings. A failure is only logged, and the call stays
     * registered with the account.
     */
    public final void acceptCall() {
        CallOpParam prm = new CallOpParam();
        prm.setStatusCode(pjsip_status_code.PJSIP_SC_OK);
        configureAudio(prm);

        try {
            answer(prm);
        } catch (Exception e) {
            Log.e(TAG, "Failed to accept incoming call", e);
        }
    }

    /**
     * Rejects with 603 Decline. If answer throws, cleanUp removes the call locally.
     */
    public final void declineCall() {
        CallOpParam prm = new CallOpParam();
        prm.setStatusCode(pjsip_status_code.PJSIP_SC_DECLINE);

        try {
            answer(prm);
        } catch (Exception e) {
            Log.e(TAG, "Failed to decline incoming call", e);
            cleanUp();
        }
    }

    public final CallRemoteInfo getRemoteInfo() {
        return this.remoteInfo;
    }

    public final long getConnectTime() {
        return this.connectTime;
    }

    public final pjsip_inv_state getCallState() {
        return this.callState;
    }

    public final String getRemoteHost() {
        return this.remoteHost;
    }

    public final SipAccount getAccount() {
        return this.account;
    }

    public final String getRemoteAddress() {
        return this.remoteAddress;
    }

    public final String getRemoteUser() {
        return this.remoteUser;
    }

    public final String getRemoteName() {
        return this.remoteName;
    }

    /**
     * Sends the hangup with the Decline status code; if hangup throws, cleanUp removes the call
     * locally.
     */
    public final void hangUpCall() {
        CallOpParam prm = new CallOpParam();
        prm.setStatusCode(pjsip_status_code.PJSIP_SC_DECLINE);

        try {
            hangup(prm);
        } catch (Exception e) {
            Log.e(TAG, "Failed to hangUp call", e);
            cleanUp();
        }
    }

    public final boolean isMicMuted() {
        return this.micMuted;
    }

    public final boolean isHold() {
        return this.hold;
    }

    @Override
    public void onCallMediaState(OnCallMediaStateParam pinfo) {
        try {
            int mediaCount = getInfo().getMedia().size();
            for (int index = 0; index < mediaCount; index++) {
                Media rawMedia = getMedia(index);
                CallMediaInfo mediaInfo = getInfo().getMedia().get(index);
                AudioMedia audioMedia = null;
                if (mediaInfo != null &&
                    mediaInfo.getType() == pjmedia_type.PJMEDIA_TYPE_AUDIO &&
                    rawMedia != null &&
                    mediaInfo.getStatus() == pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE) {
                    audioMedia = AudioMedia.typecastFromMedia(rawMedia);
                } else {
                    Log.e(TAG, "onCallMediaState: ERROR (1)");
                    audioConnected = false;
                    CallEventListener callback = this.account.getService().getEventHandler();
                    if (callback != null) {
                        callback.onCallUpdated(getId());
                    }
                    continue;
                }

                try {
                    // pjsua2 treats these levels as multipliers where 1.0 is unchanged, so 2.0
                    // doubles received and sent volume. A failure is logged and does not stop the
                    // connection step.
                    audioMedia.adjustRxLevel(2.0f);
                    audioMedia.adjustTxLevel(2.0f);
                } catch (Exception e) {
                    Log.e(TAG, "Error while adjusting levels " + e.getMessage());
                }

                try {
                    AudDevManager audDevManager = this.account.getService().getAudDevManager();
                    if (audDevManager != null) {
                        // Microphone into the call, then call audio to the speaker; the flag and
                        // notification follow only if both succeed.
                        audDevManager.getCaptureDevMedia().startTransmit(audioMedia);
                        audioMedia.startTransmit(audDevManager.getPlaybackDevMedia());
                        audioConnected = true;
                        CallEventListener eventListener = this.account.getService().getEventHandler();
                        if (eventListener != null) {
                            eventListener.onCallUpdated(getId());
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Error while connecting audio media to sound device: " + e.getMessage());
                    audioConnected = false;
                    CallEventListener eventListener = this.account.getService().getEventHandler();
                    if (eventListener != null) {
                        eventListener.onCallUpdated(getId());
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "onCallMediaState: " + e.getMessage());
            // Any failure outside the per-stream handlers, such as reading call info, ends in
            // cleanUp, which removes the call from the account.
            cleanUp();
        }
    }

    @Override
    public void onCallState(OnCallStateParam pinfo) {
        try {
            pjsip_inv_state state = getInfo().getState();
            this.callState = state;
            // NULL or DISCONNECTED: the listener is notified while the call is still registered,
            // and then the tone is stopped and the call removed.
            if (state == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED ||
                state == pjsip_inv_state.PJSIP_INV_STATE_NULL) {
                CallEventListener callback = this.account.getService().getEventHandler();
                if (callback != null) {
                    callback.onCallUpdated(getId());
                }
                stopRingTone();
                this.account.removeCall(getId());
            } else if (state == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED) {
                this.connectTime = System.currentTimeMillis();
                AudioFocusHelper audioFocusHelper = this.account.getService().getAudioRouter();
                if (audioFocusHelper != null) {
                    audioFocusHelper.requestFocus();
                }
                stopRingTone();
                CallEventListener callback = this.account.getService().getEventHandler();
                if (callback != null) {
                    callback.onCallUpdated(getId());
                }
            } else if (state == pjsip_inv_state.PJSIP_INV_STATE_EARLY) {
                // Role UAS means this side received the INVITE, so the state becomes INCOMING.
                // Role UAC means an outgoing call: focus is requested before any ringback starts,
                // and the state becomes CALLING.
                pjsip_role_e role = getInfo().getRole();
                if (role == pjsip_role_e.PJSIP_ROLE_UAS) {
                    this.callState = pjsip_inv_state.PJSIP_INV_STATE_INCOMING;
                } else {
                    AudioFocusHelper af = this.account.getService().getAudioRouter();
                    if (af != null) {
                        af.requestFocus();
                    }
                    this.callState = pjsip_inv_state.PJSIP_INV_STATE_CALLING;
                }
                pjsip_status_code lastStatusCode = getInfo().getLastStatusCode();
                // 180 Ringing on an outgoing call replaces any running tone with a fresh one, so
                // only one generator is alive. 183 Session Progress stops the tone. Other codes
                // leave it unchanged.
                if (lastStatusCode == pjsip_status_code.PJSIP_SC_RINGING &&
                    getInfo().getRole() == pjsip_role_e.PJSIP_ROLE_UAC) {
                    stopRingTone();
                    this.ringTone = new ToneGenerator(android.media.AudioManager.STREAM_VOICE_CALL, ToneGenerator.MAX_VOLUME);
                    ToneGenerator toneGen = this.ringTone;
                    if (toneGen != null) {
                        toneGen.startTone(ToneGenerator.TONE_SUP_RINGTONE);
                    }
                } else if (lastStatusCode == pjsip_status_code.PJSIP_SC_PROGRESS) {
                    stopRingTone();
                }
                CallEventListener eventListener = this.account.getService().getEventHandler();
                if (eventListener != null) {
                    eventListener.onCallUpdated(getId());
                }
            } else if (state == pjsip_inv_state.PJSIP_INV_STATE_CALLING) {
                // Pass the local call id to the remote side in a custom header
                SipHeader hdr = new SipHeader();
                hdr.setHName("X-PJSIP-CallId");
                // The value is the numeric local id; for call id 3 the header reads
                // X-PJSIP-CallId: 3. It goes out as an in-dialog instant message with no body set.
                hdr.setHValue(String.valueOf(getId()));

                SipHeaderVector hdrVec = new SipHeaderVector();
                hdrVec.add(hdr);

                SipTxOption txOpt = new SipTxOption();
                txOpt.setHeaders(hdrVec);

                SendInstantMessageParam prm = new SendInstantMessageParam();
                prm.setTxOption(txOpt);
                sendInstantMessage(prm);

                CallEventListener eventListener = this.account.getService().getEventHandler();
                if (eventListener != null) {
                    eventListener.onCallUpdated(getId());
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "onCallState: " + e.getMessage());
            // Only a call that has really ended leaves the account.
            if (!isActive()) {
                cleanUp();
            }
        }
    }

    public final boolean isRemoteHold() {
        return this.remoteHold;
    }

    public final boolean isSelected() {
        return this.selected;
    }

    public final boolean isSpeakerMuted() {
        return this.speakerMuted;
    }

    /**
     * Stops or restarts the microphone feed into the first active audio stream, and returns true
     * once that stream is handled. It returns false if no stream is active or the change fails.
     * micMuted changes only on success, and no listener is notified.
     */
    public final boolean muteCall(boolean mute) {
        try {
            int mediaCount = getInfo().getMedia().size();
            for (int index = 0; index < mediaCount; index++) {
                Media rawMedia = getMedia(index);
                CallMediaInfo mediaInfo = getInfo().getMedia().get(index);
                // Entries that are not audio, not active, or have no media object are skipped with
                // a log line.
                if (mediaInfo == null ||
                    mediaInfo.getType() != pjmedia_type.PJMEDIA_TYPE_AUDIO ||
                    rawMedia == null ||
                    mediaInfo.getStatus() != pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE) {
                    Log.e(TAG, "muteCall: ERROR (1)");
                    continue;
                }

                AudioMedia audioMedia = AudioMedia.typecastFromMedia(rawMedia);
                try {
                    try {
                        AudDevManager audDevManager = this.account.getService().getAudDevManager();
                        if (mute) {
                            if (audDevManager != null) {
                                AudioMedia captureMedia = audDevManager.getCaptureDevMedia();
                                if (captureMedia != null) {
                                    captureMedia.stopTransmit(audioMedia);
                                }
                            }
                        } else if (audDevManager != null) {
                            AudioMedia captureMedia = audDevManager.getCaptureDevMedia();
                            if (captureMedia != null) {
                                captureMedia.startTransmit(audioMedia);
                            }
                        }

                        this.micMuted = mute;
                        return true;
                    } catch (Exception e) {
                        Log.e(TAG, "muteCall Error while adjusting levels " + e.getMessage());
                        return false;
                    }
                } catch (Exception e) {
                    Log.e(TAG, "muteCall Error while connecting audio media to sound device: " + e.getMessage());
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "muteCall: " + e.getMessage());
        }

        return false;
    }

    /**
     * Rejects with 486 Busy Here. Unlike declineCall, a failure is only logged and the call is not
     * cleaned up.
     */
    public final void sendBusy() {
        CallOpParam prm = new CallOpParam();
        prm.setStatusCode(pjsip_status_code.PJSIP_SC_BUSY_HERE);

        try {
            answer(prm);
        } catch (Exception e) {
            Log.e(TAG, "Failed to send busy here", e);
        }
    }

    public final void setRemoteInfo(CallRemoteInfo info) {
        this.remoteInfo = info;
    }

    public final void setRemoteHost(String remoteHost) {
        this.remoteHost = remoteHost;
    }

    public final void setHold(boolean hold) {
        this.hold = hold;
    }

    public final void setRemoteHold(boolean remoteHold) {
        this.remoteHold = remoteHold;
    }

    public final void setRemoteAddress(String remoteAddress) {
        this.remoteAddress = remoteAddress;
    }

    public final String getApiCallId() {
        return this.apiCallId;
    }

    public final void setApiCallId(String apiCallId) {
        this.apiCallId = apiCallId;
    }

    public final String getSipId() {
        return this.sipId;
    }

    public final void setSipId(String sipId) {
        this.sipId = sipId;
    }

    public final boolean isRecording() {
        return this.recording;
    }

    public final void setRecording(boolean recording) {
        this.recording = recording;
    }

    public final String getRecordingId() {
        return this.recordingId;
    }

    public final void setRecordingId(String recordingId) {
        this.recordingId = recordingId;
    }

    public final boolean isAttendedTransfer() {
        return this.attendedTransfer;
    }

    public final void setAttendedTransfer(boolean attendedTransfer) {
        this.attendedTransfer = attendedTransfer;
    }

    public final String getTransferName() {
        return this.transferName;
    }

    public final void setTransferName(String transferName) {
        this.transferName = transferName;
    }
}
