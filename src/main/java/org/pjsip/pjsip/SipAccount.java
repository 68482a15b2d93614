/*
 * A pjsua2 Account that registers the app with a SIP server and keeps the list of calls on this
 * account, one of them marked current. Outgoing calls from makeCall and incoming calls from
 * onIncomingCall both join the list. removeCall drops a call, promotes the next one when needed,
 * and asks the service to tear down once the list is empty. createAccount hands the stored config
 * to pjsua2's create. Registration changes and incoming call events are passed on to SipService.
 */
package org.pjsip.pjsip;

import android.util.Log;

import app.network.AndroidUtilsKt;

import app.sip.call.CallRemoteInfo;
import app.sip.call.SipCall;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import kotlin.jvm.internal.Intrinsics;

import org.pjsip.pjsua2.Account;
import org.pjsip.pjsua2.Call;
import org.pjsip.pjsua2.CallOpParam;
import org.pjsip.pjsua2.OnIncomingCallParam;
import org.pjsip.pjsua2.OnRegStateParam;
import org.pjsip.pjsua2.pjsip_status_code;

import kotlin.text.StringsKt;

import kotlin.collections.CollectionsKt;

import core.ApiErrors;

/**
 * Used to allow App registered to SIP server as a client user
 */
public final class SipAccount extends Account {
    /**
     * Subclass of the pjsua2 Account that tracks this account's calls; currentCall is the one
     * flagged as selected, and it is always a member of calls or null.
     */
    private final SipService service;
    /**
     * Account settings given at construction: domain and transport build outgoing URIs, and the
     * account config is passed to create.
     */
    private final app.sip.call.SipAccount accountData;
    /**
     * The SipActions log prefix followed by this class's simple name.
     */
    private final String logTag;
    /**
     * Calls in the order they were added; getCalls gives out a copy.
     */
    private final List<SipCall> calls;
    private SipCall currentCall;

    public SipAccount(SipService sipService, app.sip.call.SipAccount sipAccountData) {
        super();
        Intrinsics.checkNotNullParameter(sipService, "sipService");
        Intrinsics.checkNotNullParameter(sipAccountData, "sipAccountData");
        this.service = sipService;
        this.accountData = sipAccountData;
        this.logTag = SipActions.companion.getLogPrefix() + SipAccount.class.getSimpleName();
        this.calls = new ArrayList<>();
    }

    /**
     * Registers a call that pjsua already knows by id. The first call that arrives while none is
     * current becomes current and is flagged selected; later calls only join the list.
     */
    private final SipCall createCall(int callId) {
        SipCall sipCall = new SipCall(this, callId);
        this.calls.add(sipCall);
        if (this.currentCall == null) {
            sipCall.setSelected(true);
            this.currentCall = sipCall;
        }
        return sipCall;
    }

    /**
     * Returns null when four or more calls already exist, when the number is empty, or when
     * pjsua's makeCall throws. The call joins the list only after makeCall succeeds.
     */
    public final SipCall makeCall(String number, String displayName) {
        Intrinsics.checkNotNullParameter(number, "number");
        Intrinsics.checkNotNullParameter(displayName, "displayName");
        int size = this.calls.size();
        SipCall sipCall = null;
        if (size < 4 && !(number.length() == 0)) {
            SipCall newCall = new SipCall(this);
            CallOpParam prm = new CallOpParam();
            String domain = this.accountData.getDomain();
            String transport = this.accountData.getTransport();
            // Locale.ENGLISH keeps the lowercasing the same whatever the device locale is.
            String lowerCase = transport.toLowerCase(Locale.ENGLISH);
            // Example: number 100, domain d and transport TCP give "sip:100@d;transport=tcp".
            String uri = "sip:" + number + "@" + domain + ";transport=" + lowerCase;
            try {
                newCall.makeCall(uri, prm);
                this.calls.add(newCall);
                if (this.currentCall == null) {
                    newCall.setSelected(true);
                    this.currentCall = newCall;
                }
                // With no call info yet, the remote party is described by the number and display
                // name the caller passed in.
                CallRemoteInfo remoteInfo = new CallRemoteInfo(null);
                remoteInfo.setUserPart(number);
                remoteInfo.setDisplayName(displayName);
                newCall.setRemoteInfo(remoteInfo);
                sipCall = newCall;
            } catch (Exception unused) {
            }
        }
        return sipCall;
    }

    /**
     * Any exception thrown by pjsua2's create reaches the caller.
     */
    public final void createAccount() throws Exception {
        create(this.accountData.getAccountConfig());
    }


    /**
     * Linear search by pjsua call id; returns null when no call matches.
     */
    public final SipCall findCall(int callId) {
        Object caller = null;
        Iterator it = this.calls.iterator();
        while (true) {
            if (it.hasNext()) {
                Object next = it.next();
                SipCall sipCall = (SipCall) next;
                boolean found = false;
                if (sipCall.getId() == callId) {
                    found = true;
                }
                if (found) {
                    caller = next;
                    break;
                }
            } else {
                break;
            }
        }
        return (SipCall) caller;
    }

    public final List<SipCall> getCalls() {
        // Returns a copy, so later adds or removes do not affect a list the caller is iterating.
        return CollectionsKt.toList(this.calls);
    }

    public final app.sip.call.SipAccount getAccountData() {
        return this.accountData;
    }

    public final SipService getService() {
        return this.service;
    }



    public final boolean hasCalls() {
        return !this.calls.isEmpty();
    }

    public final int getCallCount() {
        return this.calls.size();
    }

    /**
     * If the removed call was current, the first remaining call becomes current and is selected. An
     * empty list afterwards triggers tearDownCall, even when no call matched the id.
     */
    public final void removeCall(int callId) {
        Iterator it = this.calls.iterator();
        SipCall removed = null;
        while (true) {
            if (it.hasNext()) {
                Object next = it.next();
                SipCall candidate = (SipCall) next;
                boolean found = false;
                if (candidate.getId() == callId) {
                    found = true;
                }
                if (found) {
                    removed = candidate;
                    break;
                }
            } else {
                break;
            }
        }
        if (removed != null) {
            // The call is removed after the loop ends, so the list is never changed while its
            // iterator is still in use.
            this.calls.remove(removed);
            Call call = this.currentCall;
            boolean isCurrent = false;
            // The current call is matched by pjsua id, not by object identity.
            if (call != null && call.getId() == removed.getId()) {
                isCurrent = true;
            }
            if (isCurrent) {
                SipCall nextCall = null;
                if (!this.calls.isEmpty()) {
                    // The first remaining call is flagged selected before it becomes current; if
                    // the list is empty, current becomes null.
                    CollectionsKt.first(this.calls).setSelected(true);
                    nextCall = CollectionsKt.first(this.calls);
                }
                this.currentCall = nextCall;
            }
        }
        if (this.calls.isEmpty()) {
            this.service.tearDownCall();
        }
    }

    @Override
    public void onIncomingCall(OnIncomingCallParam onIncomingCallParam) {
        String guid;
        String channelId;
        // Super is called first, even when the parameter is null.
        super.onIncomingCall(onIncomingCallParam);
        if (onIncomingCallParam != null) {
            String msg = onIncomingCallParam.getRdata().getWholeMsg();
            Intrinsics.checkNotNullExpressionValue(msg, "message");
            // The search is case-sensitive, and both headers must be present. If either is
            // missing, channelId and guid are both set to "".
            if (!StringsKt.contains(msg, "X-ChannelID", false) || !StringsKt.contains(msg, "X-GUID", false)) {
                channelId = "";
                guid = channelId;
            } else {
                // The value is the text from the first ':' after the header name up to the first
                // '\n' after it. If no ':' follows, indexOf gives -1, so the value starts at 0. If
                // no '\n' follows, the end is -1, which is below the start, so the value is "".
                String channelSection = msg.substring(StringsKt.indexOf(msg, "X-ChannelID", 0, false));
                int channelStart = StringsKt.indexOf(channelSection, ":", 0, false) + 1;
                int channelEnd = StringsKt.indexOf(channelSection, "\n", 0, false);
                String channelValue = channelEnd >= channelStart ? channelSection.substring(channelStart, channelEnd) : "";
                channelId = AndroidUtilsKt.removeWhitespace(channelValue);
                String guidSection = msg.substring(StringsKt.indexOf(msg, "X-GUID", 0, false));
                int guidStart = StringsKt.indexOf(guidSection, ":", 0, false) + 1;
                int guidEnd = StringsKt.indexOf(guidSection, "\n", 0, false);
                String guidValue = guidEnd >= guidStart ? guidSection.substring(guidStart, guidEnd) : "";
                // Spaces are replaced first, then the result goes through removeWhitespace, the
                // same as the channel value.
                guid = AndroidUtilsKt.removeWhitespace(StringsKt.replace(guidValue, " ", "", false));
            }
            // createCall adds the call before the count check, so the count includes this call.
            // Example: with four existing calls, this one makes five, which is above four, and
            // gets busy.
            SipCall incomingCall = createCall(onIncomingCallParam.getCallId());
            incomingCall.setRemoteUser(channelId);
            incomingCall.setRemoteName(guid);
            if (this.calls.size() > 4) {
                try {
                    incomingCall.sendBusy();
                } catch (Exception e2) {
                    e2.printStackTrace();
                    Log.e(this.logTag, "Error while sending busy here " + ApiErrors.GENERIC_ERROR);
                }
            } else {
                try {
                    CallOpParam callOpParam = new CallOpParam();
                    // The call is answered with 180 Ringing, which tells the caller it is ringing
                    // but does not accept it.
                    callOpParam.setStatusCode(pjsip_status_code.PJSIP_SC_RINGING);
                    incomingCall.answer(callOpParam);
                    this.service.notifyIncomingCall();
                    // Remote info is built from pjsua's call info after answering; it is separate
                    // from the user and name taken from the headers.
                    CallRemoteInfo remoteInfo = new CallRemoteInfo(incomingCall.getInfo());
                    incomingCall.setRemoteInfo(remoteInfo);
                    // The event handler is optional; showActiveCall runs either way.
                    CallEventListener eventHandler = this.service.getEventHandler();
                    if (eventHandler != null) {
                        eventHandler.onIncomingCall(incomingCall);
                    }
                    this.service.showActiveCall(incomingCall);
                } catch (Exception e3) {
                    e3.printStackTrace();
                    Log.e(this.logTag, "Error incoming call: " + ApiErrors.GENERIC_ERROR);
                }
            }
        }
    }


    @Override
    public void onRegState(OnRegStateParam onRegStateParam) {
        if (onRegStateParam != null) {
            try {
                // getId is this account's pjsua id. Errors are logged here and never reach the
                // pjsua callback.
                this.service.handleRegState(getId(), onRegStateParam);
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(this.logTag, "onRegState: " + ApiErrors.GENERIC_ERROR);
            }
        }
    }
}
