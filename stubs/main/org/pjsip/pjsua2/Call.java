package org.pjsip.pjsua2;

import java.util.ArrayList;
import java.util.List;

/* Stand-in for pjsua2 (the native SIP stack's Java binding, not served): state held in Java, no network. */
public class Call {
    private final Account account;
    private int id;
    CallInfo info = new CallInfo();
    /** The call's audio stream once media is up, and the instant messages sent in the call. */
    private AudioMedia audio;
    final List<SendInstantMessageParam> messages = new ArrayList<>();

    public Call(Account account) {
        this(account, -1);
    }

    /** Binds to a call the library announced through Account.onIncomingCall. */
    public Call(Account account, int callId) {
        this.account = account;
        this.id = callId;
        Endpoint endpoint = Endpoint.instance;
        if (callId >= 0 && endpoint != null && endpoint.incoming.containsKey(callId)) {
            info = endpoint.incoming.remove(callId);
            endpoint.calls.put(callId, this);
        }
    }

    public int getId() {
        return id;
    }

    /**
     * prm is ignored; pjsua2 applies its call settings, such as the audio and video count.
     */
    public void makeCall(String dstUri, CallOpParam prm) throws Exception {
        Endpoint endpoint = Endpoint.running();
        if (account.getId() < 0) throw new Exception("Account not created");
        if (id >= 0) throw new Exception("Call already made");
        id = endpoint.newCallId();
        endpoint.calls.put(id, this);
        info.role = pjsip_role_e.PJSIP_ROLE_UAC;
        info.remoteUri = "<" + dstUri + ">";
        changeState(pjsip_inv_state.PJSIP_INV_STATE_CALLING, null);
    }

    /** Answers an incoming call: 1xx keeps it early, 2xx connects it, anything else ends it. */
    public void answer(CallOpParam prm) throws Exception {
        requireActive();
        if (info.role != pjsip_role_e.PJSIP_ROLE_UAS || info.state == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED) {
            throw new Exception("Not an unanswered incoming call");
        }
        respond(prm.statusCode);
    }

    public void hangup(CallOpParam prm) throws Exception {
        requireActive();
        changeState(pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED, prm.statusCode);
    }

    public CallInfo getInfo() throws Exception {
        if (id < 0) throw new Exception("Invalid call");
        return info;
    }

    public Media getMedia(int medIdx) throws Exception {
        return medIdx == 0 ? audio : null;
    }

    public void sendInstantMessage(SendInstantMessageParam prm) throws Exception {
        requireActive();
        messages.add(prm);
    }

    public void onCallState(OnCallStateParam prm) {
    }

    public void onCallMediaState(OnCallMediaStateParam prm) {
    }

    public boolean isActive() {
        return id >= 0 && info.state != pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED;
    }

    private void requireActive() throws Exception {
        if (!isActive()) throw new Exception("Call not active");
    }

    /** A final or provisional response for this call, from this side (UAS) or the remote one (UAC). */
    void respond(pjsip_status_code code) {
        int value = code.swigValue();
        if (value < 200) {
            changeState(pjsip_inv_state.PJSIP_INV_STATE_EARLY, code);
        } else if (value < 300) {
            changeState(pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED, code);
        } else {
            changeState(pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED, code);
        }
    }

    /** Moves the call to a state and calls back as the library does; media comes up on confirm. */
    void changeState(pjsip_inv_state state, pjsip_status_code code) {
        info.state = state;
        if (code != null) info.lastStatusCode = code;
        onCallState(new OnCallStateParam());
        // Media comes up only on confirm here; pjsua2 can report it earlier, as early media with a
        // 183.
        if (state == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED) {
            CallMediaInfo media = new CallMediaInfo();
            media.status = pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE;
            info.media.add(media);
            audio = new AudioMedia();
            onCallMediaState(new OnCallMediaStateParam());
        } else if (state == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
            info.media.clear();
            audio = null;
            if (Endpoint.instance != null) Endpoint.instance.calls.remove(id);
        }
    }

    /** The call's audio stream: null until the call is confirmed. */
    AudioMedia audio() {
        return audio;
    }
}
