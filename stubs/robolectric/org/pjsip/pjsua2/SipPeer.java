package org.pjsip.pjsua2;

import java.util.HashMap;
import java.util.Map;

/*
 * Stand-in for the far end of pjsua2's SIP signalling in test runs (the registrar and the remote
 * parties): it answers what the pjsua2 stand-in sent and delivers what the network would.
 */
public final class SipPeer {
    private static final Map<Integer, CallInfo> incomingCalls = new HashMap<>();

    private SipPeer() {
    }

    /** The registrar answers the pending REGISTER; returns the transport it came over, or null if none was pending. */
    public static pjsip_transport_type_e register(pjsip_status_code code, int expiration) {
        for (Account account : Endpoint.instance.accounts) {
            if (account.registering) {
                account.registering = false;
                pjsip_transport_type_e transport = Endpoint.instance.transports.get(account.config.sipConfig.transportId);
                account.onRegState(new OnRegStateParam(code, expiration));
                return transport;
            }
        }
        return null;
    }

    /** An INVITE from remoteUri with the given header lines reaches the first account; returns the call id. */
    public static int invite(String remoteUri, String headers) {
        Endpoint endpoint = Endpoint.instance;
        CallInfo info = new CallInfo();
        info.role = pjsip_role_e.PJSIP_ROLE_UAS;
        info.state = pjsip_inv_state.PJSIP_INV_STATE_INCOMING;
        info.remoteUri = remoteUri;
        int callId = endpoint.newCallId();
        endpoint.incoming.put(callId, info);
        incomingCalls.put(callId, info);
        endpoint.accounts.get(0).onIncomingCall(new OnIncomingCallParam(callId, "INVITE " + remoteUri + " SIP/2.0\n" + headers));
        return callId;
    }

    /** The called party of an outgoing call responds (180 rings, 200 answers, 4xx-6xx refuse). */
    public static void respond(int callId, pjsip_status_code code) {
        Endpoint.instance.calls.get(callId).respond(code);
    }

    /** The remote party hangs up. */
    public static void bye(int callId) {
        Endpoint.instance.calls.get(callId).changeState(pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED, null);
    }

    /** What the remote party sees of a call: its state, last response and remote URI. */
    public static CallInfo call(int callId) {
        Call call = Endpoint.instance.calls.get(callId);
        return call != null ? call.info : incomingCalls.get(callId);
    }

    /** Whether the microphone is sent into the call's audio. */
    public static boolean hearsMicrophone(int callId) throws Exception {
        Call call = Endpoint.instance.calls.get(callId);
        return call != null && call.audio() != null
            && Endpoint.instance.audDevManager().getCaptureDevMedia().sinks.contains(call.audio());
    }

    public static pjsua_state libraryState() {
        return Endpoint.instance == null ? pjsua_state.PJSUA_STATE_NULL : Endpoint.instance.libGetState();
    }
}
