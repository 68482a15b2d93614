package org.pjsip.pjsua2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/* Stand-in for pjsua2 (the native SIP stack's Java binding, not served): state held in Java, no network. */
public class Endpoint {
    /** The one library instance, as in pjsua2; accounts and calls find it here. */
    static Endpoint instance;
    private pjsua_state state = pjsua_state.PJSUA_STATE_NULL;
    private EpConfig config;
    final List<pjsip_transport_type_e> transports = new ArrayList<>();
    final List<Account> accounts = new ArrayList<>();
    /** Live calls by id, and what the network told about calls that have no Call object yet. */
    final Map<Integer, Call> calls = new HashMap<>();
    final Map<Integer, CallInfo> incoming = new HashMap<>();
    private int nextAccountId;
    private int nextCallId;
    private final AudDevManager audDevManager = new AudDevManager();
    /** Set by delete(): the native object is freed, and using it again crashes, as in pjsua2. */
    private boolean deleted;

    public Endpoint() {
        instance = this;
    }

    static Endpoint running() throws Exception {
        if (instance == null || instance.state != pjsua_state.PJSUA_STATE_RUNNING) throw new Exception("pjsua not running");
        return instance;
    }

    private void require(pjsua_state expected) throws Exception {
        if (state != expected) throw new Exception("Invalid operation in state " + state);
    }

    public void libCreate() throws Exception {
        require(pjsua_state.PJSUA_STATE_NULL);
        state = pjsua_state.PJSUA_STATE_CREATED;
    }

    public void libRegisterThread(String name) throws Exception {
        if (state == pjsua_state.PJSUA_STATE_NULL) throw new Exception("pjsua not created");
    }

    public Version libVersion() {
        return new Version();
    }

    public void libInit(EpConfig epConfig) throws Exception {
        require(pjsua_state.PJSUA_STATE_CREATED);
        // The config is only stored; pjsua2 applies its user agent, media and log settings.
        config = epConfig;
        state = pjsua_state.PJSUA_STATE_INIT;
    }

    public int transportCreate(pjsip_transport_type_e type, TransportConfig cfg) throws Exception {
        if (state != pjsua_state.PJSUA_STATE_INIT && state != pjsua_state.PJSUA_STATE_RUNNING) throw new Exception("pjsua not initialised");
        // cfg is ignored; pjsua2 binds a socket on its port and throws if that fails.
        transports.add(type);
        return transports.size() - 1;
    }

    public void libStart() throws Exception {
        require(pjsua_state.PJSUA_STATE_INIT);
        state = pjsua_state.PJSUA_STATE_RUNNING;
    }

    public pjsua_state libGetState() {
        requireLive();
        return state;
    }

    /** Ends every call and account, then the library. */
    public void libDestroy() throws Exception {
        state = pjsua_state.PJSUA_STATE_CLOSING;
        for (Call call : new ArrayList<>(calls.values())) call.changeState(pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED, null);
        for (Account account : new ArrayList<>(accounts)) account.delete();
        transports.clear();
        incoming.clear();
        state = pjsua_state.PJSUA_STATE_NULL;
    }

    public void delete() {
        if (instance == this) instance = null;
        deleted = true;
    }

    private void requireLive() {
        if (deleted) throw new IllegalStateException("Endpoint used after delete()");
    }

    public AudDevManager audDevManager() {
        return audDevManager;
    }

    int addAccount(Account account) {
        accounts.add(account);
        return nextAccountId++;
    }

    int newCallId() {
        return nextCallId++;
    }
}
