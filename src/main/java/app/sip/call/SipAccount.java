/*
 * Holds one SIP login and turns it into a pjsua2 AccountConfig. An account is built either from
 * the stored JSON through CREATOR.fromJson or from a Parcel, and writeToParcel must keep the same
 * field order as createFromParcel. The transport id and toggled flag start unset and are filled in
 * later through setters. They travel in the parcel after the five login fields. getAccountConfig
 * reads the transport id at call time, so it must be set before the config is built.
 */
package app.sip.call;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;
import org.pjsip.pjsua2.AccountConfig;
import org.pjsip.pjsua2.AuthCredInfo;

/**
 * The SIP account the Flutter side stores as JSON under flutter.sip_account_data (keys username,
 * password, domain, port, transport), and the transport the service picked for it.
 */
public final class SipAccount implements Parcelable {
    private final String userName;
    private final String password;
    private final String domain;
    private final int port;
    private final String transport;
    /**
     * Stays -1 until setTransportId is called.
     */
    private int transportId = -1;
    private boolean transportToggled;

    public static final Creator CREATOR = new Creator();

    public static final class Creator implements Parcelable.Creator<SipAccount> {
        private Creator() {
        }

        public SipAccount fromJson(JSONObject json) {
            // Missing text keys read as empty strings; a missing port gives 5060 and a missing
            // transport gives "tcp".
            return new SipAccount(json.optString("username"), json.optString("password"), json.optString("domain"),
                json.optInt("port", 5060), json.optString("transport", "tcp"));
        }

        @Override
        public SipAccount createFromParcel(Parcel source) {
            SipAccount account = new SipAccount(source.readString(), source.readString(), source.readString(),
                source.readInt(), source.readString());
            // These two are set after the constructor call because the constructor takes only the
            // login fields. Their position must match the last two writes in writeToParcel, with
            // the flag stored as 1 or 0.
            account.transportId = source.readInt();
            account.transportToggled = source.readInt() == 1;
            return account;
        }

        @Override
        public SipAccount[] newArray(int size) {
            return new SipAccount[size];
        }
    }

    public SipAccount(String userName, String password, String domain, int port, String transport) {
        this.userName = userName;
        this.password = password;
        this.domain = domain;
        this.port = port;
        this.transport = transport;
    }

    /** The pjsua2 config: sip:user@domain, registering at the domain over the chosen transport. */
    public AccountConfig getAccountConfig() {
        AccountConfig config = new AccountConfig();
        config.setIdUri("sip:" + userName + "@" + domain);
        // User 100 at domain d, port 5060 and transport "TCP" gives the id sip:100@d and the
        // registrar sip:d:5060;transport=tcp. The English locale keeps lower-casing independent of
        // the device language.
        config.getRegConfig().setRegistrarUri("sip:" + domain + ":" + port + ";transport=" + transport.toLowerCase(java.util.Locale.ENGLISH));
        config.getSipConfig().setTransportId(transportId);
        // Digest credentials with realm "*" answer a challenge from any realm, and data type 0
        // marks the password as plain text.
        config.getSipConfig().getAuthCreds().add(new AuthCredInfo("digest", "*", userName, 0, password));
        return config;
    }

    public String getUserName() {
        return userName;
    }

    public String getDomain() {
        return domain;
    }

    public int getPort() {
        return port;
    }

    public String getTransport() {
        return transport;
    }

    public int getTransportId() {
        return transportId;
    }

    public void setTransportId(int transportId) {
        this.transportId = transportId;
    }

    public boolean getTransportToggled() {
        return transportToggled;
    }

    public void setTransportToggled(boolean transportToggled) {
        this.transportToggled = transportToggled;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(userName);
        dest.writeString(password);
        dest.writeString(domain);
        dest.writeInt(port);
        dest.writeString(transport);
        dest.writeInt(transportId);
        dest.writeInt(transportToggled ? 1 : 0);
    }
}
