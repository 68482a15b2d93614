package org.pjsip.pjsua2;

/* Stand-in for pjsua2 (the native SIP stack's Java binding, not served): state held in Java, no network. */
public class Account {
    private int id = -1;
    AccountConfig config;
    /** A REGISTER has been sent and the registrar has not answered yet. */
    boolean registering;

    public void create(AccountConfig cfg) throws Exception {
        Endpoint endpoint = Endpoint.running();
        if (cfg.sipConfig.transportId < 0 || cfg.sipConfig.transportId >= endpoint.transports.size()) throw new Exception("Invalid transport");
        config = cfg;
        id = endpoint.addAccount(this);
        registering = true;
    }

    public void modify(AccountConfig cfg) throws Exception {
        if (id < 0) throw new Exception("Account not created");
        config = cfg;
        registering = true;
    }

    public void setRegistration(boolean renew) throws Exception {
        if (id < 0) throw new Exception("Account not created");
        // Ignores renew; in pjsua2, false sends an unregister instead.
        registering = true;
    }

    public int getId() {
        return id;
    }

    public void delete() {
        if (Endpoint.instance != null) Endpoint.instance.accounts.remove(this);
        id = -1;
        registering = false;
    }

    public void onIncomingCall(OnIncomingCallParam prm) {
    }

    public void onRegState(OnRegStateParam prm) {
    }
}
